/*
 * Resolves the resource script for a request path, treating odd path segments as collection names
 * and even ones as member ids. onResolveHandlers walks the collection names from the right and
 * takes the first one that has a script under app/resources and whose nesting passes
 * isValidResourceNesting. It then records member ids as request parameters through
 * addRequestParam. A hit is appended to /event/resolvedHandlers with instanceData holding
 * collectionInfo and, when segments follow the member id, pathInfo, which ResourceHandler reads to
 * tell collections from members.
 */
package zero.core.resource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.HandlerData;
import zero.core.events.HandlerInfo;
import zero.core.logging.LogHelper;
import zero.core.utils.VDirectory;
import zero.util.FirstElementArrayList;

/**
 * Listener class for the resolve handlers event.
 */
public class ResourceResolver {
    
    /**
     * The class name.
     */
    private static final String CLASS_NAME = ResourceResolver.class.getName();

    /**
     * The logger.
     */
    private static final Logger _logger = Logger.getLogger(CLASS_NAME, "zero.core.resource.messages");
    
    /**
     * Resolves the resource script handling the request path, if any.
     */
    @SuppressWarnings("unchecked")
    public void onResolveHandlers() throws FileNotFoundException {
        String path = (String)GlobalContext.zget("/request/path");
        // Drops the first ten characters as ResourceHandler does; a trailing slash resolves
        // nothing here instead of throwing.
        String resourcePath = path.substring(10);
        if (resourcePath.endsWith("/")) {
            if (_logger.isLoggable(Level.FINE)) {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "onResolveHandlers", "Invalid request; resource request cannot end with a slash.");
            }
            return;
        }
        // build the request path to be searched -- look in the app/resources directory.
        StringBuilder resourceNesting = new StringBuilder("");
        File resourceScript = null;
        String collectionName = null;
        List<String> extensions = (List<String>)GlobalContext.zget("/config/resources/defaultExtensions");
        // Segment 0 holds whatever precedes the first slash and is never used as a name, so names
        // sit at odd indexes and ids at even ones: "/groups/7/people/3" splits into "", groups, 7,
        // people, 3.
        String[] pathSegments = resourcePath.split("/");
        int pathSegmentsLength = pathSegments.length;
        // Starts at the last odd index: with an even length the last segment is a name, and with
        // an odd length it is a member id, so the search steps back one, e.g. length 5 gives 3.
        int startIdx = (pathSegmentsLength & 1) == 0 ? pathSegmentsLength - 1 : pathSegmentsLength - 2;
        int resourceIdx = 0;
        String targetResource = null;
        String targetMemberId = null;
        String targetPath = resourcePath;
        StringBuilder pathInfo = new StringBuilder(10);
        String memberId = null;
        List<Map<String, String>> collectionInfo = new ArrayList<Map<String, String>>();
        // validate the members in reverse order
        for (int i = startIdx; i > 0; i -= 2) {
            targetResource = pathSegments[i];
            targetPath = targetPath.substring(0, targetPath.lastIndexOf(targetResource));
            File trialResourceScript = VDirectory.getVFile("app/resources/" + targetResource, extensions);
            if (trialResourceScript != null) {
                // validate whether the collection is nested. Look for a .bnd file.
                StringBuilder sb = new StringBuilder(""); 
                // Joins the odd segments up to i into the nesting to check, e.g. i = 3 above gives
                // "groups/people".
                for (int j = 1; j <= i; j += 2) {
                    if (j > 1) {
                        sb.append("/");
                    }
                    sb.append(pathSegments[j]);
                }
                if (isValidResourceNesting(trialResourceScript, targetResource, sb.toString())) {
                    resourceIdx = i;
                    resourceNesting.append(targetResource);
                    resourceScript = trialResourceScript;
                    if (_logger.isLoggable(Level.FINE)) {
                        LogHelper.log(_logger, Level.FINE, CLASS_NAME, "onResolveHandlers", "Found resource script {0}", new Object[] {resourceScript});
                    }
                    // The segment after the collection, if any, is its member id, published under
                    // the collection name plus Id, e.g. peopleId = 3.
                    if (i + 1 <= pathSegmentsLength - 1) {
                        targetMemberId = pathSegments[i + 1];
                        addRequestParam(targetResource + "Id", targetMemberId);
                    }
                    // set the path information if present (extra stuff on the URL, generally)
                    for (int j = i + 2; j < pathSegmentsLength; j++) {
                        pathInfo.append("/").append(pathSegments[j]);
                    }
                    break;
                }
            }
        }
        Map<String, String> collection = new HashMap<String, String>();
        collection.put("collection", targetResource);
        collection.put("memberId", targetMemberId);
        collectionInfo.add(collection);
        // add request params for all resource members
        int nestingIdx = 0;
        // Walks the segments before the resolved collection: each parent name is prefixed onto
        // resourceNesting in path order, with nestingIdx advancing past each prefix. Each parent
        // id becomes a request parameter, so "/groups/7/people/3" yields groupsId = 7 and nesting
        // "groups/people".
        for (int i = 1; i < resourceIdx; i++) {
            // odd numbered give collection names
            if ((i & 1) != 0) {
                collectionName = pathSegments[i];
                StringBuilder nestedCollection = new StringBuilder(25);
                nestedCollection.append(collectionName).append("/");
                resourceNesting.insert(nestingIdx, nestedCollection);
                nestingIdx += nestedCollection.length();
            }
            // even numbered give member ids
            if ((i & 1) == 0) {
                memberId = pathSegments[i];
                Map<String, String> parentCollection = new HashMap<String, String>();
                parentCollection.put("collection", collectionName);
                parentCollection.put("memberId", memberId);
                // Inserting at index 1 puts each later parent before earlier ones, so
                // collectionInfo runs from innermost to outermost: "/a/1/b/2/c/3" gives c, b, a.
                collectionInfo.add(1, parentCollection);
                addRequestParam(collectionName + "Id", memberId);
            }
        }
        // The rebuilt nesting equals the one accepted in the loop; a request without a valid
        // script adds nothing to the resolved handlers.
        if (resourceScript != null && isValidResourceNesting(resourceScript, targetResource, resourceNesting.toString())) {
            HandlerInfo handlerInfo = new HandlerInfo();
            handlerInfo.instanceData = new HashMap<String, Object>(1);
            handlerInfo.instanceData.put("collectionInfo", collectionInfo);
            // The handler is the script's file path; instanceData gets pathInfo only when trailing
            // segments exist.
            handlerInfo.handler = resourceScript.getPath();
            if (pathInfo.length() != 0) {
                if (handlerInfo.instanceData == null) {
                    handlerInfo.instanceData = new HashMap<String, Object>(1);
                }
                handlerInfo.instanceData.put("pathInfo", pathInfo.toString());
            }
            HandlerData handlerData = new HandlerData(handlerInfo);
            List<HandlerData> handlerDatas = (List<HandlerData>)GlobalContext.zget("/event/resolvedHandlers");
            handlerDatas.add(handlerData);
            if (_logger.isLoggable(Level.FINE)) {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "onResolveHandlers", "Handler found:  {0}", new Object[] {handlerData});
            }
        } else {
            if (_logger.isLoggable(Level.FINE)) {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "onResolveHandlers", "No resource handler found for {0}", new Object[] {path});
            }
        }
    }

    /**
     * Add a new request parameter value to the request.
     * @param name The parameter name.
     * @param value The parameter value.
     */
    private void addRequestParam(String name, String value) {
        // The list is created once per parameter name; later calls for the same name keep it and
        // add another value through zpost with the #* suffix.
        if (!GlobalContext.zcontains("/request/params/" + name)) {
            GlobalContext.zput("/request/params/" + name, new FirstElementArrayList());
        }
        GlobalContext.zpost("/request/params/" + name + "#*", value);
    }

    /**
     * Checks the nesting against the collection's .bnd file, or by convention if there is none.
     * @param resourceScript The resource script.
     * @param collectionName The collection name.
     * @param resourceNesting The nesting to check.
     * @return true if the nesting is valid.
     */
    private boolean isValidResourceNesting(File resourceScript, String collectionName, String resourceNesting) {
        // The bonding file sits beside the script and is named after the collection, e.g.
        // people.bnd for a people script.
        File bondingFile = new File(resourceScript.getParentFile(), collectionName + ".bnd");
        if (bondingFile != null && bondingFile.exists()) {
            // the nesting is valid if one of the lines exactly matches the nesting.
            boolean isValidByFile = false;
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(bondingFile));
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#")) {
                        continue;
                    }
                    // Reading continues after a match, so every remaining line is still checked
                    // and a malformed later entry throws even when the nesting matched.
                    if (line.equals(resourceNesting)) {
                        isValidByFile = true;
                    } else {
                        // report malformed entries to help locate the problem
                        if (line.startsWith("/")) {
                            throw new RuntimeException("Entries in " + bondingFile.getAbsolutePath() + " cannot start with a slash:  Error " + line);
                        }
                        // Any non-matching entry must be the bare collection name or end with a
                        // slash plus it, e.g. "groups/people" in people.bnd; anything else raises
                        // a RuntimeException.
                        if (!line.equals(collectionName) && !line.endsWith("/" + collectionName)) {
                            throw new RuntimeException("Entries in " + bondingFile.getAbsolutePath() + " must end with the collection name '" + collectionName + "':  Error " + line);
                        }
                    }
                }
            } catch (IOException x) {
                // treated as no valid mapping
            } finally {
                if (reader != null) {
                    try {reader.close();} catch (IOException e) {}
                }
            }
            if (_logger.isLoggable(Level.FINE)) {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "isValidResourceNesting", "Found resource handler ({0}); bonding file found ({1}); is nesting {2} valid? {3}", new Object[] {resourceScript, bondingFile, resourceNesting, isValidByFile});
            }
            // An IOException while reading is swallowed and keeps whatever match was read before
            // it; a file with no matching line rejects the nesting.
            return isValidByFile;
        }
        // Without a bonding file only an unnested collection passes: nesting "people" for people
        // is accepted, while "groups/people" is not.
        boolean isValidByConvention = collectionName.equals(resourceNesting);
        if (_logger.isLoggable(Level.FINE)) {
            LogHelper.log(_logger, Level.FINE, CLASS_NAME, "isValidResourceNesting", "Found resource handler ({0}); bonding file not found ({1}); is nesting {2} valid by convention?  {3}", new Object[] {resourceScript, bondingFile, resourceNesting, isValidByConvention});
        }
        return isValidByConvention;
    }
}
