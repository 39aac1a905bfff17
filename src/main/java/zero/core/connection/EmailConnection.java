package zero.core.connection;

import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

/**
 * A Connection for sending email
 */
public class EmailConnection extends Connection
{
   private static final String            CLASS_NAME = EmailConnection.class.getCanonicalName();
   private static Logger                  _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName()+".messages");

   /** The contents of the e-mail message */
   private MultipartBody            emailContent;
   /**
    * Holds the main text as part 0, followed by any inline parts; it is nested as part 0 of
    * emailContent, so attachments always come after it.
    */
   private MultipartBody            emailSubContent;

   public static final String MAILTO = "mailto";
   public static final String TO = "To";
   public static final String CC = "Cc";
   public static final String BCC = "Bcc";
   public static final String SUBJECT = "Subject";
   public static final String FROM = "From";

   public static final String DEFAULT_CONTENT_TYPE = "text/plain; charset=\"UTF-8\"";

   /**
    * Main constructor: creates an EmailConnection to the given address
    * @param address the URL of the EmailConnection. This may either
    * be an e-mail address (e.g., foo@bar.com) or a "mailto" URL (e.g.,
    * "mailto:foo@bar.com").
    */
   public EmailConnection(String address)
   {
      super(toMailtoURL(address),Operation.POST);
      if (_logger.isLoggable(Level.FINE))
         LogHelper.log(_logger,Level.FINE,CLASS_NAME,"EmailConnection","this:{0} address:{1}", new Object[] { this, address });

      // Layout is multipart/mixed containing a multipart/related group, so inline parts stay
      // grouped with the body they are referenced from, and attachments sit beside that group.
      emailContent = new MultipartBody(MultipartBody.MULTIPART_MIXED);
      emailSubContent = new MultipartBody(MultipartBody.MULTIPART_RELATED);
      emailContent.add(emailSubContent);
      // Puts an empty text/plain placeholder at index 0, so setContent can always replace index 0
      // and prepareSend can always read it.
      emailSubContent.add("").setProperty(MultipartBody.CONTENT_TYPE,DEFAULT_CONTENT_TYPE);
   }

   /**
    * Adds an additional recipient for the message
    * @param address an e-mail address or mailto url
    *             E.g., "mailto:foo@bar.com"
    */
   public void addRecipient(String address)
   {
      if (_logger.isLoggable(Level.FINE))
         LogHelper.log(_logger,Level.FINE,CLASS_NAME,"addRecipient","this:{0} address:{1}", new Object[] { this, address });
      // Each call adds another To header, so repeated calls add recipients instead of replacing
      // them.
      addRequestHeader(TO,toEmailAddress(address));
   }

   /**
    * Adds an additional CC'ed (carbon-copy'ed) recipient to the message
    * @param address an e-mail address or mailto url
    *             E.g., "mailto:foo@bar.com"
    */
   public void addCcRecipient(String address)
   {
      if (_logger.isLoggable(Level.FINE))
         LogHelper.log(_logger,Level.FINE,CLASS_NAME,"addCcRecipient","this:{0} address:{1}", new Object[] { this, address });
      addRequestHeader(CC,toEmailAddress(address));
   }

   /**
    * Adds an additional BCC'ed (blind - carbon-copy'ed) recipient to the message
    * @param address an e-mail address or mailto url
    *             E.g., "mailto:foo@bar.com"
    */
   public void addBccRecipient(String address)
   {
      if (_logger.isLoggable(Level.FINE))
         LogHelper.log(_logger,Level.FINE,CLASS_NAME,"addBccRecipient","this:{0} address:{1}", new Object[] { this, address });
      addRequestHeader(BCC,toEmailAddress(address));
   }

   /**
    * Sets the subject of the message
    * @param subject the subject of the message
    */
   public void setSubject(String subject)
   {
      if (_logger.isLoggable(Level.FINE))
         LogHelper.log(_logger,Level.FINE,CLASS_NAME,"setSubject","this:{0} subject:{1}", new Object[] { this, subject });
      // Replaces the subject instead of adding a second Subject header.
      setCaseInsensitiveHeader(SUBJECT,subject);
   }

   /**
    * Sets the address of the sender
    * @param address an e-mail address or mailto url
    *             E.g., "mailto:foo@bar.com"
    */
   public void setFromAddress(String address)
   {
      if (_logger.isLoggable(Level.FINE))
         LogHelper.log(_logger,Level.FINE,CLASS_NAME,"setFromAddress","this:{0} address:{1}", new Object[] { this, address });
      setCaseInsensitiveHeader(FROM,toEmailAddress(address));
   }

   /**
    * Sets the content of the main body of the email. This will be encoded
    * as text/plain.
    * @param content to add
    */
   public void setContent(String content)
   {
      if (_logger.isLoggable(Level.FINE))
         LogHelper.log(_logger,Level.FINE,CLASS_NAME,"setContent","this:{0} content:{1}", new Object[] { this, content });
      setContent(content,null);
   }

   /**
    * Sets the content of the main body of the email. This will be encoded
    * as text/plain.
    * @param content to add
    */
   public void setContent(Reader content)
   {
      if (_logger.isLoggable(Level.FINE))
         LogHelper.log(_logger,Level.FINE,CLASS_NAME,"setContent","this:{0} content:{1}", new Object[] { this, content });
      setContent(content,null);
   }

   /**
    * Sets the content of the main body of the email.
    * @param content to add
    * @param contentType the content type for the content
    *    (e.g., "text/html")
    */
   public void setContent(String content, String contentType)
   {
      if (_logger.isLoggable(Level.FINE))
         LogHelper.log(_logger,Level.FINE,CLASS_NAME,"setContent","ENTRY this:{0} content:{1} contentType:{2}", new Object[] { this, content, contentType });
      MultipartBody.Part part = emailSubContent.set(0, content);
      part.setProperty(MultipartBody.CONTENT_TYPE, contentType == null ? DEFAULT_CONTENT_TYPE : contentType);
      if (_logger.isLoggable(Level.FINE))
         LogHelper.log(_logger,Level.FINE,CLASS_NAME,"setContent","EXIT this:{0} part:{1}", new Object[] { this,part });
   }

   /**
    * Sets the content of the main body of the email.
    * @param content to add
    * @param contentType the content type for the content
    *    (e.g., "text/html")
    */
   public void setContent(Reader content, String contentType)
   {
      if (_logger.isLoggable(Level.FINE))
         LogHelper.log(_logger,Level.FINE,CLASS_NAME,"setContent","ENTRY this:{0} content:{1} contentType:{2}", new Object[] { this, content, contentType });
      MultipartBody.Part part = emailSubContent.set(0, content);
      part.setProperty(MultipartBody.CONTENT_TYPE, contentType == null ? DEFAULT_CONTENT_TYPE : contentType);
      if (_logger.isLoggable(Level.FINE))
         LogHelper.log(_logger,Level.FINE,CLASS_NAME,"setContent","EXIT this:{0} part:{1}", new Object[] { this,part });
   }


   /**
    * Adds an attachment to the e-mail
    * @param attachment to add
    * @param contentType the content type for the attachment
    *    (e.g., "text/html")
    * @param filename the filename to use for the attachment
    */
   public void addAttachment(Object attachment, String contentType, String filename)
   {
      if (_logger.isLoggable(Level.FINE))
         LogHelper.log(_logger,Level.FINE,CLASS_NAME,"addAttachment","ENTRY this:{0} attachment:{1} contentType:{2} filename:{3}", new Object[] { this, attachment, contentType, filename });
      MultipartBody.Part part = emailContent.add(attachment);
      // A null type falls back to UTF-8 text/plain, even for binary attachments.
      contentType = contentType == null ? DEFAULT_CONTENT_TYPE : contentType;
      if (filename == null)
      {
         part.setProperty(MultipartBody.CONTENT_TYPE, contentType);
         part.setProperty(MultipartBody.CONTENT_DISPOSITION, "attachment");
      }
      else
      {
         part.setProperty(MultipartBody.CONTENT_TYPE, contentType);
         // The filename is quoted as given; a quote character inside it is not escaped.
         part.setProperty(MultipartBody.CONTENT_DISPOSITION, "attachment; filename=\""+filename+"\"");
         // Content-Location also carries the filename, so the attachment can be referenced by name
         // as well.
         part.setProperty(MultipartBody.CONTENT_LOCATION, filename);
      }
      if (_logger.isLoggable(Level.FINE))
         LogHelper.log(_logger,Level.FINE,CLASS_NAME,"addAttachment","EXIT this:{0} part:{1}", new Object[] { this, part });
   }

   /**
    * Adds inline content to the e-mail -- e.g., an image that is referenced
    * in the main body of the message
    * @param inlineContent to add
    * @param contentType the content type for the attachment
    *    (e.g., "text/html")
    * @param contentLocation the URL location to reference the content. For example, if the Content-location
    * is "image://foo.bar" and the content-type is "image/jpeg", the content location could be referenced in the
    * body with HTML markup like this: &lt;img src="image://foo.bar" /&gt;
    */
   public void addInlineContent(Object inlineContent, String contentType, String contentLocation)
   {
      if (_logger.isLoggable(Level.FINE))
         LogHelper.log(_logger,Level.FINE,CLASS_NAME,"inlineContent","ENTRY this:{0} inlineContent:{1} contentType:{2} contentLocation:{3}", new Object[] { this, inlineContent, contentType, contentLocation });
      // Inline parts go into the related group, after the main text at index 0, so the body can
      // reference them by Content-Location.
      MultipartBody.Part part = emailSubContent.add(inlineContent);
      contentType = contentType == null ? DEFAULT_CONTENT_TYPE : contentType;
      part.setProperty(MultipartBody.CONTENT_TYPE, contentType);
      part.setProperty(MultipartBody.CONTENT_DISPOSITION, "inline");
      // A null location is stored as a null property value, not skipped.
      part.setProperty(MultipartBody.CONTENT_LOCATION, contentLocation);
      if (_logger.isLoggable(Level.FINE))
         LogHelper.log(_logger,Level.FINE,CLASS_NAME,"inlineContent","EXIT this:{0} part:{1}", new Object[] { this, part });
   }

   /**
    * Sends the mail
    */
   @Override
   public Response send()
   throws IOException, ConnectionException
   {
      Response response = null;
      if (_logger.isLoggable(Level.FINE))
         LogHelper.log(_logger,Level.FINE,CLASS_NAME,"send","ENTRY this:{0}", new Object[] { this });
      try
      {
         // The body and Content-Type header are rebuilt from the parts on every send, so content
         // set after the last send is included.
         prepareSend();
         response = super.send();
      }
      finally
      {
         if (_logger.isLoggable(Level.FINE))
            LogHelper.log(_logger,Level.FINE,CLASS_NAME,"send","EXIT this:{0} response:{1}", new Object[] { this, response });
      }
      return response;
   }

   protected void prepareSend()
   throws IOException, ConnectionException
   {
      if (_logger.isLoggable(Level.FINER))
         LogHelper.log(_logger,Level.FINER,CLASS_NAME,"prepareSend","ENTRY this:{0}", new Object[] { this });

      // A size of 1 means only the related group is present, i.e. no attachments were added.
      if (emailContent.size() == 1) // no attachments
      {
         // Only the main text is present, so it is sent as a single-part message with its own
         // Content-Type instead of a multipart wrapper.
         if (emailSubContent.size() == 1) // atomic body
         {
            if (_logger.isLoggable(Level.FINEST))
               LogHelper.log(_logger,Level.FINEST,CLASS_NAME,"prepareSend","this:{0} has atomic body", new Object[] { this } );
            // atomic body
            MultipartBody.Part mainPart = emailSubContent.get(0);
            setCaseInsensitiveHeader(MultipartBody.CONTENT_TYPE,mainPart.getProperty(MultipartBody.CONTENT_TYPE));
            setRequestBody(mainPart.getBody());
         }
         else
         {
            if (_logger.isLoggable(Level.FINEST))
               LogHelper.log(_logger,Level.FINEST,CLASS_NAME,"prepareSend","this:{0} has inline content (but no attachments)", new Object[] { this } );
            // no attachments but subcontent
            setCaseInsensitiveHeader(MultipartBody.CONTENT_TYPE,emailSubContent.getContentType());
            // Inline parts but no attachments: the related group becomes the whole body, and the
            // mixed wrapper is not sent.
            setRequestBody(emailSubContent);
         }
      }
      else
      {
         if (_logger.isLoggable(Level.FINEST))
            LogHelper.log(_logger,Level.FINEST,CLASS_NAME,"prepareSend","this:{0} has attachments", new Object[] { this } );
         // The related group holds only the main text, so it is replaced by that text directly to
         // avoid a one-part multipart/related inside the mixed body.
         if (emailSubContent.size() == 1) // atomic body
         {
            if (_logger.isLoggable(Level.FINEST))
               LogHelper.log(_logger,Level.FINEST,CLASS_NAME,"prepareSend","this:{0} has inline content", new Object[] { this } );
            // need to move the sub-content to the top level of the multi-part
            MultipartBody.Part oldMainPart = emailSubContent.get(0);
            // Replaces the related group at index 0 of emailContent, so a second send takes the
            // other branch; only Content-Type is carried over to the new part.
            MultipartBody.Part newMainPart = emailContent.set(0, oldMainPart.getBody());
            // copy main body properties to new part
            newMainPart.setProperty(MultipartBody.CONTENT_TYPE,oldMainPart.getProperty(MultipartBody.CONTENT_TYPE));
         }
         // The header takes the multipart type alone; any boundary parameter must be added by
         // whatever serialises the MultipartBody.
         setCaseInsensitiveHeader(MultipartBody.CONTENT_TYPE,emailContent.getContentType());
         setRequestBody(emailContent);
      }
      if (_logger.isLoggable(Level.FINER))
         LogHelper.log(_logger,Level.FINER,CLASS_NAME,"prepareSend","EXIT this:{0}", new Object[] { this });
   }

   private static String toMailtoURL(String address)
   {
      return MAILTO+":"+toEmailAddress(address);
   }

   private static String toEmailAddress(String address)
   {
      if (_logger.isLoggable(Level.FINER))
         LogHelper.log(_logger,Level.FINER,CLASS_NAME,"toEmailAddress","ENTRY address:{0}",new Object[]{ address });
      String email;
      // For null this throws, so the URL parse below is never reached with null.
      if (address == null)
      {
         assertInvalidEmailAddress(address);
      }
      try
      {
         URL url = new URL(address);
         if (!MAILTO.equals(url.getProtocol()))
            assertInvalidEmailAddress(address);
         email = url.getPath();
      }
      catch (MalformedURLException e)
      {
         // A string with no scheme does not parse as a URL and is used as it stands, without any
         // format check.
         email = address;
      }
      if (_logger.isLoggable(Level.FINER))
         LogHelper.log(_logger,Level.FINER,CLASS_NAME,"toEmailAddress","EXIT email:{0}",new Object[]{ email });
      return email;
   }

   /**
    * Always throws; the return type is void only so that it can be called as a statement.
    */
   private static void assertInvalidEmailAddress(String address)
   {
      LogHelper.log(_logger,Level.SEVERE,CLASS_NAME,"toEmailAddress","CWPZC1101", new Object[] { address });
      throw new IllegalArgumentException("Invalid email address: "+address);
   }

   /**
    * Removes every existing header matching the name in any letter case, then adds one, so the
    * header ends up with a single value.
    */
   private void setCaseInsensitiveHeader(String name, String value)
   {
      if (_logger.isLoggable(Level.FINER))
         LogHelper.log(_logger,Level.FINER,CLASS_NAME,"setCaseInsensitiveHeader","ENTRY name:{0} value:{1}", new Object[] { name, value });
      // Removing headers while iterating relies on getRequestHeaderKeys returning a copy of the
      // keys.
      for (String key : getRequestHeaderKeys())
      {
         if (name.equalsIgnoreCase(key))
            removeRequestHeader(key);
      }
      addRequestHeader(name, value);
      if (_logger.isLoggable(Level.FINER))
         LogHelper.log(_logger,Level.FINER,CLASS_NAME,"setCaseInsensitiveHeader","EXIT");
   }
}
