package zero.core.connection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.utils.MIMEUtilities;
import zero.core.logging.LogHelper;

/**
 * A simple implementation for representing an Http entity body
 * as a list of sub-entity bodies
 */
public class MultipartBody
{
   private static final String            CLASS_NAME = MultipartBody.class.getCanonicalName();
   private static Logger                  _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName()+".messages");
   private static final String MULTIPART_PREFIX = "multipart/";
   public static final String MULTIPART_MIXED = MULTIPART_PREFIX + "mixed";
   public static final String MULTIPART_RELATED = MULTIPART_PREFIX + "related";
   public static final String MULTIPART_FORM_DATA = MULTIPART_PREFIX + "form-data";

   public static final String CONTENT_DISPOSITION = "Content-Disposition";
   public static final String CONTENT_LOCATION = "Content-Location";
   public static final String CONTENT_TYPE = "Content-Type";

   /**
    * One sub-entity: a body object plus header-like properties, keyed case-sensitively.
    */
   public class Part
   {
      /**
       * The keys are exact-case, so "content-type" and "Content-Type" are two different entries.
       */
      private Map<String,String>       properties = new HashMap<String,String>();
      private Object                   partBody;

      Part(Object partBody)
      {
         if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger,Level.FINER,CLASS_NAME,"Part","partBody:{0}", new Object[] { partBody });

         this.partBody = partBody;
      }

      Part(Object partBody,Map<String,String> properties)
      {
         this(partBody);
         if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger,Level.FINER,CLASS_NAME,"Part","partBody:{0} properties:{1}", new Object[] { partBody, properties });

         // The given map is copied, so later changes to it do not reach the part.
         if (properties != null)
            for (Map.Entry<String,String> prop : properties.entrySet())
               this.properties.put(prop.getKey(),prop.getValue());
      }

      @Override
      public String toString()
      {
         return "{"+partBody+","+properties+"}";
      }

      /**
       * Sets a property on the part
       * @param key the property key (e.g. "Content-Type")
       * @param value the property value
       */
      public void setProperty(String key, String value)
      {
         if (_logger.isLoggable(Level.FINE))
            LogHelper.log(_logger,Level.FINE,CLASS_NAME,"setProperty","this:{0} key:{1} value:{2}", new Object[] { this, key, value });
         // Changes to the properties are refused once the owning body is frozen.
         assertNotFrozen();
         properties.put(key, value);
      }

      /**
       * Returns the property with the given key
       * @param key the key of the property to lookup
       * @return the value for the key, or null if not found
       */
      public String getProperty(String key)
      {
         String result = properties.get(key);
         if (_logger.isLoggable(Level.FINE))
            LogHelper.log(_logger,Level.FINE,CLASS_NAME,"getProperty","this:{0} key:{1} result:{2}", new Object[] { this, key, result });
         return result;
      }

      /**
       * Returns a copy of the property keys
       * @return a set of property keys
       */
      public Set<String> getPropertyKeys()
      {
         // This is a copy, so changing it does not change the part.
         Set<String> result = new HashSet<String>(properties.keySet());
         if (_logger.isLoggable(Level.FINE))
            LogHelper.log(_logger,Level.FINE,CLASS_NAME,"getProperty","this:{0} result:{1}", new Object[] { this, result });
         return result;
      }

      /**
       * Removes the property with the given key
       * @return the value for the found key, or null if not found
       */
      public String removeProperty(String key)
      {
         assertNotFrozen();
         String result = properties.remove(key);
         if (_logger.isLoggable(Level.FINE))
            LogHelper.log(_logger,Level.FINE,CLASS_NAME,"removeProperty","this:{0} key:{1} result:{2}", new Object[] { this, key, result });
         return result;
      }

      /**
       * Returns the associated body of the sub-entity.
       * Note, this may be a String, InputStream, Reader,
       * or other object type
       * @return the body of the sub-entity
       */
      public Object getBody()
      {
         if (_logger.isLoggable(Level.FINE))
            LogHelper.log(_logger,Level.FINE,CLASS_NAME,"removeProperty","this:{0} partBody:{1}", new Object[] { this, partBody });
         return partBody;
      }
   }

   @Override
   public String toString()
   {
      return contentType+":"+parts.toString();
   }

   // list of Part objects, each representing a sub-entity
   private List<Part> parts = new ArrayList<Part>();

   // the type of the multipart body (default is multipart/mixed)
   private String contentType;

   /**
    * Once set, it is never cleared; every later change to parts or properties throws
    * IllegalStateException.
    */
   private boolean isFrozen;

   /**
    * Default constructor that allows adding parts
    * and properties to the request.
    */
   public MultipartBody()
   {
      this(MULTIPART_MIXED);
   }

   /**
    * Constructor that allows setting the content type
    * of the MultipartBody object (e.g., "multipart/form-data")
    * and adding parts and properties to the request.
    */
   public MultipartBody(String multipartContentType)
   {
      if (_logger.isLoggable(Level.FINE))
         LogHelper.log(_logger,Level.FINE,CLASS_NAME,"MultipartBody","this:{0} multipartContentType:{1}", new Object[] { this, multipartContentType });
      setContentType(multipartContentType);
   }

   public Part add(Object partBody)
   {
      return add(partBody,null);
   }

   public Part add(Object partBody, Map<String,String> properties)
   {
      if (_logger.isLoggable(Level.FINE))
         LogHelper.log(_logger,Level.FINE,CLASS_NAME,"add","this:{0} partBody:{1} properties:{2}", new Object[] { this, partBody, properties });
      assertNotFrozen();
      Part newPart = new Part(partBody,properties);
      parts.add(newPart);
      return newPart;
   }

   public Part set(int index, Object partBody)
   {
      return set(index,partBody,null);
   }

   public Part set(int index, Object partBody, Map<String,String> properties)
   {
      if (_logger.isLoggable(Level.FINE))
         LogHelper.log(_logger,Level.FINE,CLASS_NAME,"set","this:{0} index:{1} partBody:{2} properties:{3}", new Object[] { this, index, partBody, properties });
      assertNotFrozen();
      // The old part at this index is dropped entirely, so its properties do not carry over to the
      // new one.
      Part newPart = new Part(partBody,properties);
      // Throws IndexOutOfBoundsException unless 0 <= index < size(); set cannot append new parts.
      parts.set(index,newPart);
      return newPart;
   }

   public Part get(int index)
   {
      Part result = parts.get(index);
      if (_logger.isLoggable(Level.FINE))
         LogHelper.log(_logger,Level.FINE,CLASS_NAME,"get","this:{0} index:{1} result:{2}", new Object[] { this, index, result });
      return result;
   }

   public int size()
   {
      int result = parts.size();
      if (_logger.isLoggable(Level.FINE))
         LogHelper.log(_logger,Level.FINE,CLASS_NAME,"get","this:{0} result:{1}", new Object[] { this, result });
      return result;
   }

   private void setContentType(String multipartContentType)
   {
      if (_logger.isLoggable(Level.FINE))
         LogHelper.log(_logger,Level.FINE,CLASS_NAME,"setContentType","this:{0} multipartContentType:{1}", new Object[] { this, multipartContentType });
      assertNotFrozen();
      // Only the base type is kept, so a parameter such as a boundary in the given string is
      // discarded.
      String type = MIMEUtilities.getContentType(multipartContentType);
      // The type must begin with "multipart/", otherwise construction fails with
      // IllegalArgumentException.
      if (type.startsWith(MULTIPART_PREFIX))
         this.contentType = type;
      else
      {
         LogHelper.log(_logger,Level.SEVERE,CLASS_NAME,"setContentType","CWPZC1102", multipartContentType);
         throw new IllegalArgumentException("Invalid multipart content type: "+multipartContentType);
      }
   }

   public String getContentType()
   {
      if (_logger.isLoggable(Level.FINE))
         LogHelper.log(_logger,Level.FINE,CLASS_NAME,"getContentType","this:{0} contentType:{1}", new Object[] { this, contentType });
      return contentType;
   }

   /**
    * Freezes any nested MultipartBody bodies as well, so a whole tree becomes read-only; the flag
    * is set before recursing.
    */
   public void freeze()
   {
      isFrozen = true;
      for (Part part : parts)
      {
         Object body = part.getBody();
         // Bodies of other types, such as streams or strings, are not affected by freezing.
         if (body instanceof MultipartBody)
            ((MultipartBody)body).freeze();
      }
   }

   private void assertNotFrozen()
   {
      if (isFrozen)
         throw new IllegalStateException();
   }
}
