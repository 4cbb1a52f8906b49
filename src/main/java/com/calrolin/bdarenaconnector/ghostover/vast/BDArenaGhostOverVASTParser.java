/*
 * Fetches a VAST ad tag over HTTP on a background thread and follows Wrapper documents until one
 * holds an InLine ad. Every document in the chain is parsed into one shared descriptor, so its
 * errors, impressions, tracking, clicks, media files and ghostover actions build up across all
 * hops. performTraverse starts a VASTParserExecutor. The executor alternates
 * performHTTPRequestForTag and parseVAST, and parseVAST returns the next wrapper URL, or null once
 * InLine is reached. The outcome is posted to the listener on the main thread: the descriptor on
 * success, or an error on fetch failure, parse failure or a wrapper loop.
 */
package com.calrolin.bdarenaconnector.ghostover.vast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calrolin.bdarenaconnector.ghostover.BDArenaGhostOver;
import com.calrolin.bdarenaconnector.ghostover.vast.data.BDArenaGhostOverVAST;
import com.calrolin.bdarenaconnector.ghostover.vast.data.BDArenaGhostOverVASTActionClick;
import com.calrolin.bdarenaconnector.ghostover.vast.data.BDArenaGhostOverVASTMediaFile;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/*
 * Arena VAST interpreter.
 */
public class BDArenaGhostOverVASTParser {

    private static final String TAG = "ArenaGOVASTParser";

    /**
     * Query keys appended to every tag request. They carry the display size, a fixed orientation
     * value and a random cache buster.
     */
    private static final String TAG_PARAM_SCREEN_SIZE_KEY = "arenadaemon_ghostover_screensize_portrait";
    private static final String TAG_PARAM_SUPPORTED_ORIENTATIONS_KEY = "arenadaemon_ghostover_supported_orientations";
    private static final String TAG_PARAM_CACHE_BUSTER_KEY = "arenadaemon_ghostover_rnd";

    /**
     * Used only to read the display width and height for the request parameters.
     */
    private Context context;
    /**
     * Bound to the main looper so that listener callbacks run on the UI thread, not on the
     * traverse thread.
     */
    private Handler mainHandler;

    /**
     * The tag to fetch next. The executor overwrites it with each wrapper URL, so after a traverse
     * it holds the last URL of the chain.
     */
    private String adTag;
    private BDArenaGhostOverVASTParserListener listener;

    /***
     * Initialize VAST parser with ads tag URL and events listener.
     *
     * @param context Application or Activity context
     * @param adTag Ads tag URL
     * @param listener Parser result events listener
     */
    public BDArenaGhostOverVASTParser(Context context, String adTag, BDArenaGhostOverVASTParserListener listener) {
        this.context = context;
        this.adTag = adTag;
        this.listener = listener;

        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Start parsing VAST tag, following Wrappers chain up to InLine element.
     */
    public void performTraverse() {

        // Each call starts a new thread and returns at once. Results arrive only through the
        // listener.
        Thread traverseThread = new Thread(new VASTParserExecutor());
        traverseThread.start();
    }

    private String performHTTPRequestForTag(String tag) {
        try {
            // GET TAG
            // Add device info to the request

            int screenWidth = BDUtils.getDisplayWidth(context);
            int screenHeight = BDUtils.getDisplayHeight(context);

            Random random = new Random();
            // Eight digits, each 0–9, joined into a string such as "04817263". This makes each
            // request URL differ, so cached responses are not reused.
            String cacheBuster =
                    "" + random.nextInt(10) +
                            random.nextInt(10) +
                            random.nextInt(10) +
                            random.nextInt(10) +
                            random.nextInt(10) +
                            random.nextInt(10) +
                            random.nextInt(10) +
                            random.nextInt(10);

            // With a 1080×1920 display this begins
            // "arenadaemon_ghostover_screensize_portrait=1080;1920&". Width and height are joined
            // by a semicolon, not a comma.
            String params = TAG_PARAM_SCREEN_SIZE_KEY + "=" + screenWidth + ";" + screenHeight + "&" +
                    TAG_PARAM_SUPPORTED_ORIENTATIONS_KEY + "=" + "both" + "&" +
                    TAG_PARAM_CACHE_BUSTER_KEY + "=" + cacheBuster;

            String paramString;
            URL adURL = new URL(tag);
            if (adURL.getQuery() != null) {
                paramString = tag + "&" + params;
            } else {
                paramString = tag + "?" + params;
            }

            URL adTagURL = new URL(paramString);

            HttpURLConnection connection = (HttpURLConnection)adTagURL.openConnection();
            connection.setConnectTimeout(20000);
            connection.connect();

            BufferedReader inReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            char[] buffer = new char[4096];
            StringWriter writer = new StringWriter();
            int bytesReaded;
            // read returns -1 at end of stream, which ends the loop. Each chunk is copied only up
            // to the count actually read.
            while((bytesReaded = inReader.read(buffer, 0, buffer.length)) > 0) {
                writer.write(buffer, 0, bytesReaded);
            }

            String result = writer.toString();
            writer.close();
            inReader.close();

            return result;
        }
        catch (Exception e) {
            // Any failure, such as a malformed URL, a connect timeout or an HTTP error status that
            // makes getInputStream throw, becomes null. The executor treats null as a fetch error.
            return null;
        }
    }

    private String parseVAST(String vastResponse, BDArenaGhostOverVAST vastDescriptor) throws Exception {

        // Parse Document

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Coalescing merges CDATA sections into the adjacent text, so a URL wrapped in CDATA is
        // read back as a single node value.
        dbf.setCoalescing(true);
        // Don't resolve external entities from the remote document
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // Parser doesn't support these features
        }
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document vastDoc = db.parse(new InputSource(new StringReader(vastResponse)));

        String wrapperURL = null;

        // Check InLine / Wrapper

        String potentialAdNodeName;
        // Wrapper is checked before InLine, so a document holding a Wrapper is handled as a
        // wrapper. That document must give a VASTAdTagURI; without one it is rejected.
        if (XmlUtils.nodeExists(vastDoc, "Wrapper")) {
            potentialAdNodeName = "Wrapper";

            List<String> uriWrapper = XmlUtils.getStringDataAsList(vastDoc, "VASTAdTagURI");
            if (uriWrapper.size() > 0) {
                wrapperURL = uriWrapper.get(0);
            }
            else {
                // This exception, and the one below, propagate out of parseVAST and make the
                // executor report a parser error.
                throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "No VAST URI in Wrapper");
            }
        }
        else if (XmlUtils.nodeExists(vastDoc, "InLine")) {
            potentialAdNodeName = "InLine";
        }
        else {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "No Wrapper or InLine");
        }

        // The root lookup is filtered on the VAST version attribute, asking for "2.0" or "2.0.1".
        // The ad node is then reached through Ad and the Wrapper or InLine element chosen above.
        Node adNode = XmlUtils.getFirstMatchingChildNode(vastDoc, "VAST", "version", Arrays.asList("2.0", "2.0.1"));
        adNode = XmlUtils.getFirstMatchingChildNode(adNode, "Ad");
        adNode = XmlUtils.getFirstMatchingChildNode(adNode, potentialAdNodeName);

        // Parsing

        // errors

        List<Node> errorNodes = XmlUtils.getMatchingChildNodes(adNode, "Error");
        // The same descriptor is passed in for every document of the chain. Errors and impressions
        // from wrappers are therefore kept alongside those of the InLine ad.
        if (errorNodes != null) {
            for (Node errorNode : errorNodes) {
                String errorValue = XmlUtils.getNodeValue(errorNode);
                vastDescriptor.addError(errorValue);
            }
        }

        // impressions

        List<Node> impressionNodes = XmlUtils.getMatchingChildNodes(adNode, "Impression");
        if (impressionNodes != null) {
            for (Node impressionNode : impressionNodes) {
                String impressionValue = XmlUtils.getNodeValue(impressionNode);
                vastDescriptor.addImpression(impressionValue);
            }
        }

        // creatives

        Node creativesNode = XmlUtils.getFirstMatchingChildNode(adNode, "Creatives");

        List<Node> creativeNodes = XmlUtils.getMatchingChildNodes(creativesNode, "Creative");

        for (Node creativeNode : creativeNodes) {

            Node linearNode = XmlUtils.getFirstMatchingChildNode(creativeNode, "Linear");
            if (linearNode != null) {

                // tracking events

                for (Node trackingEventsNode : XmlUtils.getMatchingChildNodes(linearNode, "TrackingEvents")) {
                    for (Node trackingNode : XmlUtils.getMatchingChildNodes(trackingEventsNode, "Tracking")) {
                        String trackingNodeType = XmlUtils.getAttributeValue(trackingNode, "event");
                        String trackingNodeURL = XmlUtils.getNodeValue(trackingNode);

                        // Each Tracking element is recorded with its event attribute as the type
                        // and its text as the URL.
                        vastDescriptor.addTrackingEvent(trackingNodeType, trackingNodeURL);
                    }
                }

                // click through

                for (Node videoClicksNode : XmlUtils.getMatchingChildNodes(linearNode, "VideoClicks")) {
                    Node clickThroughNode = XmlUtils.getFirstMatchingChildNode(videoClicksNode, "ClickThrough");
                    String clickThroughString = XmlUtils.getNodeValue(clickThroughNode);
                    // Called once per VideoClicks block of each document, so a later block or
                    // document makes a later call.
                    vastDescriptor.setClickThrough(clickThroughString);

                    // click tracking

                    for (Node clickTrackingNode : XmlUtils.getMatchingChildNodes(videoClicksNode, "ClickTracking")) {
                        String clickTrackingString = XmlUtils.getNodeValue(clickTrackingNode);
                        vastDescriptor.addClickTracking(clickTrackingString);
                    }
                }

                // media files

                for (Node mediaFilesNode : XmlUtils.getMatchingChildNodes(linearNode, "MediaFiles")) {
                    for (Node mediaFileNode : XmlUtils.getMatchingChildNodes(mediaFilesNode, "MediaFile")) {
                        BDArenaGhostOverVASTMediaFile mediaFile = new BDArenaGhostOverVASTMediaFile();

                        mediaFile.setWidth(XmlUtils.getAttributeValueAsInt(mediaFileNode, "width"));
                        mediaFile.setHeight(XmlUtils.getAttributeValueAsInt(mediaFileNode, "height"));
                        // A zero height would turn the float division into infinity or NaN, so 0
                        // is stored instead.
                        if (mediaFile.getHeight() == 0) {
                            mediaFile.setAspectRatio(0);
                        }
                        else {
                            // The ratio is scaled by 100 and rounded. For example, 1280×720 gives
                            // 1.7778 × 100 = 177.78, which is stored as 178.
                            mediaFile.setAspectRatio(Math.round(((float) mediaFile.getWidth() / (float) mediaFile.getHeight()) * 100f));
                        }
                        mediaFile.setUrl(XmlUtils.getNodeValue(mediaFileNode));

                        vastDescriptor.addMediaFile(mediaFile);
                    }
                }
            }
        }

        // extensions

        Node extensionsNode = XmlUtils.getFirstMatchingChildNode(adNode, "Extensions");
        if (extensionsNode != null) {
            for (Node extensionNode : XmlUtils.getMatchingChildNodes(extensionsNode, "Extension")) {
                // Only Extension elements whose type attribute is "ghostoverAction" are read.
                // Other extensions are ignored.
                if (XmlUtils.nodeMatchesAttributeFilter(extensionNode, "type", Arrays.asList("ghostoverAction"))) {
                    for (Node actionClickNode : XmlUtils.getMatchingChildNodes(extensionNode, "ActionClick")) {
                        String actionID = XmlUtils.getAttributeValue(actionClickNode, "id");

                        BDArenaGhostOverVASTActionClick actionDescriptor = vastDescriptor.getExtensionActionClicks().get(actionID);

                        // Actions are keyed by their id attribute. When an id repeats, within a
                        // document or across the wrapper chain, the existing descriptor is reused,
                        // so its click tracking entries accumulate.
                        if (actionDescriptor == null) {
                            actionDescriptor = new BDArenaGhostOverVASTActionClick();
                            vastDescriptor.addExtensionActionClick(actionID, actionDescriptor);
                        }

                        Node actionClickThroughNode = XmlUtils.getFirstMatchingChildNode(actionClickNode, "ClickThrough");
                        if (actionClickThroughNode != null) {
                            String clickThroughValue = XmlUtils.getNodeValue(actionClickThroughNode);
                            actionDescriptor.setClickThrough(clickThroughValue);
                        }

                        for (Node actionClickTrackingNode : XmlUtils.getMatchingChildNodes(actionClickNode, "ClickTracking")) {
                            String clickTrackingValue = XmlUtils.getNodeValue(actionClickTrackingNode);
                            actionDescriptor.addClickTracking(clickTrackingValue);
                        }
                    }
                }
            }
        }

        // Null for an InLine document, which tells the executor the chain is finished.
        return wrapperURL;
    }

    /**
     * Arena VAST parser result events listener for clients.
     */
    public interface BDArenaGhostOverVASTParserListener {
        /**
         * Receives the descriptor accumulated over the whole wrapper chain. It is called on the
         * main thread.
         */
        void parserSuccess(BDArenaGhostOverVAST vast);
        /**
         * Called on the main thread for a failed fetch, a parse exception or a wrapper loop. No
         * partial descriptor is delivered.
         */
        void parserError();
    }

    private class VASTParserExecutor implements Runnable {
        @Override
        public void run() {

            // One descriptor collects data from every hop. Each fetched tag URL is recorded before
            // its request, which lets the loop detect cycles.
            BDArenaGhostOverVAST descriptorChain = new BDArenaGhostOverVAST();

            while (true) {

                BDArenaGhostOver.log(TAG, "Get current tag: " + adTag);
                descriptorChain.addTag(adTag);

                String httpResponse = performHTTPRequestForTag(adTag);

                if (httpResponse != null) {
                    String wrapperURL;
                    try {
                        wrapperURL = parseVAST(httpResponse, descriptorChain);
                    } catch (Exception e) {
                        BDArenaGhostOver.log(TAG, "VAST parse error!");
                        invokeError();
                        return;
                    }

                    // For example, tag A wraps B and B wraps A again. After fetching B the tags
                    // are [A, B], so A is found and the traverse stops with an error.
                    if (wrapperURL != null && descriptorChain.getTags().contains(wrapperURL)) {
                        // A wrapper that leads back to a URL of the chain would loop for ever.
                        BDArenaGhostOver.log(TAG, "VAST wrapper loop!");
                        invokeError();
                        return;
                    } else if (wrapperURL != null) {
                        // Replaces the shared field so the next iteration fetches the wrapper
                        // target.
                        adTag = wrapperURL;
                    } else {
                        break;
                    }
                } else {
                    BDArenaGhostOver.log(TAG, "Get VAST error!");
                    invokeError();
                    return;
                }
            }

            // Reached only through the break, once an InLine document has been parsed.
            invokeSuccess(descriptorChain);
            BDArenaGhostOver.log(TAG, "VAST parse finished with success!");
        }

        private void invokeSuccess(final BDArenaGhostOverVAST vast) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is checked when the posted runnable runs on the main thread,
                    // not when it is posted.
                    if (listener != null) {
                        listener.parserSuccess(vast);
                    }
                }
            });
        }

        private void invokeError() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.parserError();
                    }
                }
            });
        }
    }
}
