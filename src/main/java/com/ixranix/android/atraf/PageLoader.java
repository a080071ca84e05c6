/*
 * Sends HTTP GET and form-encoded POST requests, returns each reply as text or as an open stream,
 * and parses XML replies into a list of records, each a map from child element name to its text.
 * Cookies for one service domain are kept in the platform CookieManager. The static helpers read
 * them before a request, attach them as a cookie header, and save any Set-Cookie values once the
 * headers arrive; several failure paths wipe every stored cookie. The AsyncTask subclasses run
 * these calls off the main thread: asyncParse chains a stream request into ParseXml and returns
 * the filled loader, while asyncLoader returns raw text. Cookie storage is skipped while the
 * static currentActivity is null, and parsed records can later be read, edited or rendered as a
 * JSON array.
 */
package com.ixranix.android.atraf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.CookieManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PageLoader {
    /**
     * Parsed records in document order; each map is created when a start tag named startObjElement
     * is seen, and is then filled with the text of the elements inside it.
     */
    public ArrayList<HashMap<String, Object>> elementsObj;
    /**
     * Local name of the element that begins a new record, without namespace prefix because the
     * factory is namespace aware; the default constructor leaves it empty.
     */
    public String startObjElement;
    /**
     * Kept so stopParsing can reset it; ParseXml creates a new one on each call.
     */
    public SAXParser xmlParser;

    /**
     * When true, text met before the first record element goes into nrData instead of the records.
     * The handler sets it back to false at the first record start, so stray text after that point
     * is dropped.
     */
    public boolean nonRecordData;
    /**
     * Maps element name to text for data outside records. Set it before parsing with nonRecordData
     * true, as the handler writes to it without a null check. Repeated names join their texts with
     * commas, e.g. two elements holding a and b give "a,b".
     */
    public HashMap<String, Object> nrData;

    /**
     * Count of image tasks now inside doInBackground; it is raised at the start of the method and
     * lowered before it returns.
     */
    public static int asyncImgLoadInstances;
    /**
     * In the shown code it is only tested for null: while it is null, getStoredCookies returns
     * null, and setStoredCookies and storeCookies do nothing.
     */
    public static Activity currentActivity;

    /**
     * Returns the cookie header string stored for the service domain, or null when no activity is
     * set, the manager holds no cookies, the domain has none, or a call throws.
     */
    public static String getStoredCookies()
    {
        if(currentActivity == null)
            return null;

        String sendCookie = null;

        try
        {
            CookieManager cookieManager = CookieManager.getInstance();
            if(!cookieManager.hasCookies())
                return null;

            cookieManager.setAcceptCookie(true);

            String hostUrl = ".service-host.example";

            sendCookie = cookieManager.getCookie(hostUrl);
            // An empty string is folded to null so callers need only one test before setting the
            // cookie header.
            if((sendCookie==null)||(sendCookie.length()==0))
                sendCookie = null;
        }
        catch(Exception ignore)
        {
        }

        return sendCookie;
    }

    /**
     * Removes every cookie in the app's CookieManager, not only the service domain's. The request
     * helpers call it from their catch blocks, so any failed request there leaves no cookies for
     * the next one. The null callback means nothing is told when the removal finishes.
     */
    public static void clearCookies()
    {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(null);
        }
        catch(Exception ignore)
        {
        }
    }

    /**
     * Saves each Set-Cookie header value under the service domain; a null list or a null activity
     * stores nothing.
     */
    public static void setStoredCookies(List<String> headerAuthCookies)
    {
        if(currentActivity == null)
            return;

        if(headerAuthCookies==null)
            return;

        CookieManager cookieManager = null;

        try
        {
            cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            String hostUrl = ".service-host.example";

            if(headerAuthCookies!=null)
            {
                // Each entry is one whole Set-Cookie value and is passed unchanged, so its
                // attributes such as expiry go along with it.
                for(int i=0;i<headerAuthCookies.size();i++)
                    cookieManager.setCookie(hostUrl, headerAuthCookies.get(i));
            }
        }
        catch(Exception ignore)
        {
            // A failure partway keeps the cookies already set, and the finally block still runs.
            return;
        }
        finally
        {
            // From API 23 the cookies are written to persistent storage at once, instead of at a
            // time the manager chooses.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (cookieManager!=null)
                    cookieManager.flush();
            }
        }
    }

    public PageLoader()
    {
        startObjElement = "";
        elementsObj = new ArrayList<HashMap<String, Object>>();
    }

    public PageLoader(String startObjElement)
    {
        this.startObjElement = startObjElement;
        this.elementsObj = new ArrayList<HashMap<String, Object>>();
    }

    /**
     * Number of records parsed so far, including any left by a parse that stopped on an error.
     */
    public int getCount()
    {
        return this.elementsObj.size();
    }

    // accepts either a Java string holding the XML, or an InputStream
    public void ParseXml(Object xmlObject)
    {
        // The handler keeps currentElement, the local name of the latest start tag, and clears it
        // at every end tag. Text is therefore only taken between an element's start and the next
        // tag of any kind: in <x>a<y/>b</x> the b is dropped.
        DefaultHandler parserHandlerBase = new DefaultHandler()
        {
            String currentElement = "";
            public void characters(char[] ch, int start, int length) throws SAXException
            {
                // The whole char array is copied before the start..start+length range is cut out,
                // because the parser's buffer may hold other text around that range.
                String data = new String(ch);
                data = data.substring(start, start + length);

                // Before the first record element, every text run goes into nrData under its
                // element name, and the method returns here so no record is touched.
                if(nonRecordData)
                {
                    // Text outside any element, or after an end tag, has an empty name and is
                    // skipped.
                    if(currentElement.length() > 0){
                        if(nrData.get(currentElement) == null)
                        {
                            nrData.put(currentElement, data);
                        }
                        else
                            nrData.put(currentElement, nrData.get(currentElement) + "," + data);
                    }

                    return;
                }

                if(currentElement.compareTo(startObjElement) != 0) // skip text directly inside the record element
                {
                    if(currentElement.length() > 0)
                    {
                        // Text that arrives before any record exists has no map to go into and is
                        // dropped.
                        if (elementsObj.size() > 0)
                        {
                            HashMap<String, Object> obj = elementsObj.get(elementsObj.size() - 1);
                            if(data.getClass() == String.class)
                            {
                                // SAX may split one element's text across several characters
                                // calls, and a name can repeat within a record, so new text is
                                // appended to what is stored. For example, <n>ab</n><n>cd</n> in
                                // one record gives "abcd".
                                if(obj.get(currentElement) != null)
                                {
                                    data = obj.get(currentElement) != null ? obj.get(currentElement) + data :  data;
                                }
                            }

                            obj.put(currentElement, data);
                        }
                    }
                }
            }
            public void endDocument() throws SAXException
            {
            }
            public void endElement(String uri, String localName, String qName)
            {
                // The name is cleared on every end tag, not only the matching one, which is what
                // drops text that follows a nested element.
                currentElement = "";
            }
            public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
            {}
            public void processingInstruction(String target, String data) throws SAXException
            {}
            public void setDocumentLocator(Locator locator){}
            public void startDocument() throws SAXException{}
            public void startElement(String uri, String localName, String qName,Attributes attributes)
            {
                // localName is filled because the factory is namespace aware, so startObjElement
                // "item" also matches <ns:item>.
                currentElement = localName;
                if(currentElement.compareTo(startObjElement) == 0) // init new object
                {
                    elementsObj.add(new HashMap<String, Object>());
                    // The first record start ends nrData collection for the rest of the parse.
                    nonRecordData = false;
                }
            }
        };

        // All parse errors are swallowed. Records parsed before a failure stay in elementsObj, and
        // the caller cannot tell a complete parse from one that was cut short.
        try
        {
            SAXParserFactory pfact = SAXParserFactory.newInstance();
            pfact.setNamespaceAware(true);
            this.xmlParser = pfact.newSAXParser();
            try
            {
                // do not resolve external entities
                xmlParser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlParser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (Exception ignore) {}
            // A String is turned into bytes with the platform default charset. Any other object is
            // cast to InputStream, so another type, or null, throws, and the catch below swallows
            // it.
            if(xmlObject.getClass() == String.class)
                xmlParser.parse(new ByteArrayInputStream(((String)xmlObject).getBytes()), parserHandlerBase);
            else
                xmlParser.parse((InputStream)xmlObject, parserHandlerBase);
        }
        catch (SAXException webEx)
        {}
        catch (Exception ex){}
    }

    /**
     * Resets the parser to its newly created state and empties the record list; the list object
     * itself is kept.
     */
    public void stopParsing()
    {
        if(this.xmlParser != null)
            this.xmlParser.reset();

        if(this.elementsObj != null)
        {
            if(this.elementsObj.size() > 0)
                this.elementsObj.clear();
        }
    }

    /**
     * Returns the live map of a record, so changes to it change the loader; an index outside
     * 0..getCount()-1 throws IndexOutOfBoundsException.
     */
    public HashMap<String, Object> getData(int index)
    {
        return elementsObj.get(index);
    }

    // a null obj removes the element from the record
    public void setData(int index, String elementName, Object obj)
    {
        // An out-of-range index is ignored without an error.
        if(index >= 0 && index < this.elementsObj.size())
        {
            // A null obj for a name not yet in the record falls to the else branch, which stores
            // that name with a null value.
            if(obj == null && this.elementsObj.get(index).containsKey(elementName))
                this.elementsObj.get(index).remove(elementName);
            else
                this.elementsObj.get(index).put(elementName, obj);
        }
    }

    /**
     * Returns "" for an index out of range but null for a name the record lacks, so callers must
     * handle both.
     */
    public Object getData(int index, String elementName)
    {
        Object rValue = "";

        if(index < 0)
            return rValue;

        if(index >= this.elementsObj.size())
            return rValue;

        rValue = this.elementsObj.get(index).get(elementName);

        return rValue;
    }

    /**
     * Posts dict as a form and returns {connection, response stream, response headers}, and the
     * caller must close the stream and disconnect. On failure the first two are null and every
     * cookie is cleared, but the headers stay set if they were read before the error.
     */
    public static Object[] getSyncPostStream(String targetUrl, HashMap<String, Object> dict, String sendCookie)
    {
        URL conUrl;
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        Map<String, List<String>> headerAuthCookies = null;

        try
        {
            String postData = "";

            // Each value must be a String because it is cast before encoding. The body keeps a
            // trailing '&', e.g. {q: "a b"} gives "q=a+b&", and an empty map gives an empty body.
            for(String pkey: dict.keySet())
                postData += pkey + "=" + URLEncoder.encode((String) dict.get(pkey), "UTF-8") + "&";

            conUrl = new URL(targetUrl);
            conn = (HttpURLConnection) conUrl.openConnection();

            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            conn.setRequestProperty("Accept-Encoding", "identity");

            if(sendCookie!=null)
                conn.setRequestProperty("cookie", sendCookie);

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The length is the byte count in the platform default charset, matching the bytes
            // written below.
            conn.setRequestProperty("Content-Length", "" + postData.getBytes().length);

            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // A chunk length of 0 asks the connection for its default chunk size.
            conn.setChunkedStreamingMode(0);

            out = new BufferedOutputStream(conn.getOutputStream());
            out.write(postData.getBytes());

            out.flush();
            out.close();
            // out is set to null after closing so the catch block does not close it again.
            out = null;

            // Reading the header fields makes the connection fetch the status and headers, and an
            // error status does not throw here. getInputStream below does throw for codes of 400
            // and up, which sends such replies into the catch block.
            headerAuthCookies = conn.getHeaderFields();

            in = new BufferedInputStream(conn.getInputStream());
        }
        catch(Exception ex)
        {
            clearCookies();

            if(out != null)
            {
                try
                {
                    out.close();
                }
                catch (Exception e) {}
            }

            in = null;

            if(conn != null)
            {
                try
                {
                    conn.disconnect();
                }
                catch(Exception e) {}
            }
            conn = null;
        }

        return new Object[]{conn, in, headerAuthCookies};
    }

    /**
     * Does the same form POST, but takes cookies from the CookieManager and saves new ones there,
     * and returns only the stream, or null on any failure. The connection is not handed back, so
     * the caller can close only the stream.
     */
    public static InputStream getSyncPostStream(String target_url, HashMap<String, Object> dict)
    {
        URL sUrl;
        HttpURLConnection conn;
        BufferedInputStream in = null;
        OutputStream out;
        String postData = "";

        try
        {
            for(String pkey: dict.keySet())
            {
                postData += pkey + "=" + URLEncoder.encode((String) dict.get(pkey), "UTF-8") + "&";
            }

            sUrl = new URL(target_url);
            conn = (HttpURLConnection) sUrl.openConnection();

            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", "" + postData.getBytes().length);

            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            conn.setChunkedStreamingMode(0);

            // The cookie header goes on before the body connects; storeCookies then only saves.
            String sendCookie = getStoredCookies();
            if(sendCookie!=null)
                conn.setRequestProperty("cookie", sendCookie);

            out = new BufferedOutputStream(conn.getOutputStream());
            out.write(postData.getBytes());
            out.flush();
            out.close();

            // storeCookies reads the headers and saves their Set-Cookie values before the body
            // stream is opened.
            storeCookies(conn);
            in = new BufferedInputStream(conn.getInputStream());
        }
        catch(Exception ex)
        {
            in = null;
        }

        return in;
    }

    /**
     * Posts dict and returns the whole reply text. On failure every cookie is cleared and whatever
     * text was read before the error is returned, possibly "". Set-Cookie values are saved in
     * finally whenever the headers were read, even if reading the body then failed.
     */
    static public String sendSyncPost(String targetUrl, HashMap<String, Object> dict, String sendCookie)
    {
        URL conUrl;
        HttpURLConnection conn = null;
        int numBytes;
        InputStream in = null;
        OutputStream out = null;
        StringBuffer respString = new StringBuffer(256);
        Map<String, List<String>> headerAuthCookies = null;

        try
        {
            String postData = "";
            char[] data = new char[256];

            for(String pkey: dict.keySet())
                postData += pkey + "=" + URLEncoder.encode((String) dict.get(pkey), "UTF-8") + "&";

            conUrl = new URL(targetUrl);
            conn = (HttpURLConnection) conUrl.openConnection();

            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            if(sendCookie!=null)
                conn.setRequestProperty("cookie", sendCookie);

            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", "" + postData.getBytes().length);

            conn.setUseCaches(false);
            // setDoInput is not needed here, as input is enabled by default.
            conn.setDoOutput(true);
            conn.setChunkedStreamingMode(0);

            out = conn.getOutputStream();
            out.write(postData.getBytes());

            out.flush();
            out.close();
            out = null;

            headerAuthCookies = conn.getHeaderFields();

            in = conn.getInputStream();
            // The reader decodes the whole body with the platform default charset, so a character
            // whose bytes span two reads comes out whole.
            InputStreamReader reader = new InputStreamReader(in);

            while ((numBytes = reader.read(data)) != -1)
            {
                // Only the numBytes just read are copied, so the stale tail of the 256-char buffer
                // is never appended.
                respString.append(data, 0, numBytes);
            }

            // The stream and connection are closed and set to null here so the finally block does
            // not close them twice.
            in.close();
            in = null;

            conn.disconnect();
            conn = null;
        }
        catch(Exception ex)
        {
            clearCookies();
        }
        finally
        {
            if(out != null)
            {
                try {out.close();}
                catch (Exception e) {}
            }

            if(in != null)
            {
                try {in.close();}
                catch (Exception e) {}
            }

            if(conn != null)
            {
                try {conn.disconnect();}
                catch(Exception e) {}
            }

            if(headerAuthCookies!=null)
                setStoredCookies(headerAuthCookies.get("set-cookie"));
        }

        return respString.toString();
    }

    /**
     * Does the same POST using stored cookies. Failures are shown only in the text: the message of
     * any exception is appended to the reply, so a caller may get part of a body followed by an
     * error message.
     */
    static public String sendSyncPost(String target_url, HashMap<String, Object> dict)
    {
        URL sUrl;
        HttpURLConnection conn = null;
        StringBuffer respString = new StringBuffer(256);
        int numBytes;
        char[] data = new char[256];

        try
        {
            String postData = "";

            for(String pkey: dict.keySet())
                postData += pkey + "=" + URLEncoder.encode((String) dict.get(pkey), "UTF-8") + "&";

            sUrl = new URL(target_url);
            conn = (HttpURLConnection) sUrl.openConnection();

            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", "" + postData.getBytes().length);

            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setChunkedStreamingMode(0);

            // The cookie header goes on before the body connects; storeCookies then only saves.
            String sendCookie = getStoredCookies();
            if(sendCookie!=null)
                conn.setRequestProperty("cookie", sendCookie);

            OutputStream out = conn.getOutputStream();
            out.write(postData.getBytes());

            out.flush();

            storeCookies(conn);

            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            while ((numBytes = in.read(data)) > -1)
            {
                respString.append(data, 0, numBytes);
            }
        }
        catch(Exception ex){respString.append(ex.toString());}
        finally
        {
            // When the URL is invalid conn is still null, so disconnect throws
            // NullPointerException and that message is appended as well.
            try {conn.disconnect();}
            catch(Exception ex2){respString.append(ex2.toString());}
        }

        return respString.toString();
    }

    /**
     * Attaches the stored cookie header, then performs the request through getHeaderFields and
     * saves any Set-Cookie values under the service host. setRequestProperty works only before the
     * connection is made, so a connection that has already sent its body (a POST, whose caller
     * attached the cookie itself) keeps its headers and only has its Set-Cookie values saved.
     */
    public static void storeCookies(HttpURLConnection conn)
    {
        // With no activity set it returns before getHeaderFields. The request then runs at the
        // caller's next call, such as getInputStream, with no cookie header sent and no cookies
        // saved.
        if(currentActivity == null)
            return;

        CookieManager cookieManager = null;

        try
        {
            StringBuffer respCookie = new StringBuffer();

            cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            String hostUrl = ".service-host.example";

            String sendCookie = cookieManager.getCookie(hostUrl);
            if((sendCookie!=null)&&(sendCookie.length()>0))
                try { conn.setRequestProperty("cookie", sendCookie); }
                catch(IllegalStateException alreadyConnected) {}

            // For a GET, reading the headers here connects and sends the request, which is why the
            // cookie header is set just before.
            Map<String, List<String>> headerAuthCookies = conn.getHeaderFields();
            List<String> headerCookies = headerAuthCookies.get("set-cookie");

            if (headerCookies != null)
                for(int i = 0; i < headerCookies.size(); i++)
                    cookieManager.setCookie(hostUrl, headerCookies.get(i));
        }
        catch(Exception ex)
        {
            // Errors go to AtrafMain.logExceptionStack instead of being thrown, so the caller
            // moves on to getInputStream and meets the same connection error there.
            AtrafMain.logExceptionStack(ex);
        }
        finally
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (cookieManager!=null)
                    cookieManager.flush();
            }
        }

        return;
    }

    /**
     * GET with an explicit cookie header, returning {connection, stream, headers} like the POST
     * stream helper; both timeouts are longer than the 5 seconds the text helpers use.
     */
    public static Object[] getSyncGetStream(String target_url, String targetCookie)
    {
        URL conUrl;
        HttpURLConnection conn = null;
        InputStream in = null;
        Map<String, List<String>> headerAuthCookies = null;

        try
        {
            conUrl = new URL(target_url);
            conn = (HttpURLConnection) conUrl.openConnection();

            conn.setConnectTimeout(60000); // 60 sec of timeout
            conn.setReadTimeout(20000);

            if(targetCookie!=null)
                conn.setRequestProperty("cookie", targetCookie);

            headerAuthCookies = conn.getHeaderFields();

            in = conn.getInputStream();
        }
        catch (Exception ex)
        {
            // On failure every cookie is cleared and all three slots are null; disconnect on a
            // null conn throws, and that is swallowed.
            clearCookies();

            in = null;

            try
            {
                conn.disconnect();
            }
            catch(Exception e){}
            conn = null;

            headerAuthCookies = null;
        }

        return new Object[]{conn, in, headerAuthCookies};
    }

    /**
     * Returns a buffered reply stream or null; the connection is not returned, so only the stream
     * can be closed.
     */
    public static InputStream getSyncGetStream(String target_url)
    {
        URL sUrl;
        HttpURLConnection conn = null;
        BufferedInputStream in = null;

        try
        {
            sUrl = new URL(target_url);
            conn = (HttpURLConnection) sUrl.openConnection();

            conn.setConnectTimeout(60000); // 60 sec of timeout
            conn.setReadTimeout(20000);
            storeCookies(conn);
            in = new BufferedInputStream(conn.getInputStream());
        }
        catch (Exception ex){}

        return in;
    }

    /**
     * GET with an explicit cookie header, returning the body text. The status code goes into
     * returnParams under "responseCode" only after the body is fully read, so a failed request
     * leaves no code there and clears every cookie.
     */
    static public String sendSyncGet(HashMap<String, Object> returnParams, String target_url, String targetCookie)
    {
        URL wUrl;
        HttpURLConnection conn = null;
        InputStream in = null;
        StringBuffer respString = new StringBuffer(256);
        int numBytes;
        char[] data = new char[256];
        Map<String, List<String>> headerAuthCookies = null;

        try
        {
            wUrl = new URL(target_url);

            conn = (HttpURLConnection) wUrl.openConnection();

            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            if(targetCookie!=null)
                conn.setRequestProperty("cookie", targetCookie);

            headerAuthCookies = conn.getHeaderFields();

            in = conn.getInputStream();
            InputStreamReader reader = new InputStreamReader(in);

            while ((numBytes = reader.read(data)) != -1)
            {
                respString.append(data, 0, numBytes);
            }

            if(returnParams != null)
            {
                returnParams.put("responseCode", new Integer(conn.getResponseCode()));
            }
        }
        catch (Exception ex)
        {
            clearCookies();
        }
        finally
        {
            if(in != null)
            {
                try
                {
                    in.close();
                }
                catch(Exception e){}
            }

            if(conn != null)
            {
                try
                {
                    // The status line is read before disconnecting, and any error from it is
                    // swallowed along with the disconnect.
                    conn.getResponseMessage();
                    conn.disconnect();
                }
                catch(Exception e){}
            }
            if(headerAuthCookies!=null)
                setStoredCookies(headerAuthCookies.get("set-cookie"));
        }

        return respString.toString();
    }

    /**
     * Does the same GET with cookies handled by storeCookies. A failure returns the text read so
     * far, records no code and leaves the cookies in place.
     */
    static public String sendSyncGet(HashMap<String, Object> returnParams, String target_url)
    {
        URL wUrl;
        HttpURLConnection conn = null;
        InputStreamReader in;
        StringBuffer respString = new StringBuffer(256);
        int numBytes;
        char[] data = new char[256];

        try
        {
            wUrl = new URL(target_url);
            conn = (HttpURLConnection) wUrl.openConnection();

            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            storeCookies(conn);

            in = new InputStreamReader(new BufferedInputStream(conn.getInputStream()));

            while ((numBytes = in.read(data)) > -1)
            {
                respString.append(data, 0, numBytes);
            }

            if(returnParams != null)
            {
                returnParams.put("responseCode", new Integer(conn.getResponseCode()));
            }
        }
        catch (Exception ex){}
        finally
        {
            try
            {
                if(conn != null)
                    conn.disconnect();
            }
            catch(Exception ex2){}
        }

        return respString.toString();
    }

    /**
     * Text-only GET using stored cookies; it reports no status, and a failure returns the text
     * read so far.
     */
    static public String sendSyncGet(String target_url)
    {
        URL wUrl;
        HttpURLConnection conn = null;
        InputStreamReader in;
        StringBuffer respString = new StringBuffer(256);
        int numBytes;
        char[] data = new char[256];

        try
        {
            wUrl = new URL(target_url);
            conn = (HttpURLConnection) wUrl.openConnection();

            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            storeCookies(conn);

            in = new InputStreamReader(new BufferedInputStream(conn.getInputStream()));

            while ((numBytes = in.read(data)) > -1)
            {
                respString.append(data, 0, numBytes);
            }
        }
        catch (Exception ex){}
        finally
        {
            try
            {
                if(conn != null)
                    conn.disconnect();
            }
            catch(Exception ex2){}
        }

        return respString.toString();
    }
    /**
     * Reads the reply one byte at a time and decodes it with the platform default charset,
     * returning null on any failure; cookies are neither sent nor saved.
     */
    static public String sendSyncGet_OLD(String target_url)
    {
        URL wUrl;
        HttpURLConnection conn = null;
        String respString = null;

        try
        {
            wUrl = new URL(target_url);
            conn = (HttpURLConnection) wUrl.openConnection();

            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            InputStream is = conn.getInputStream();

            ByteBuffer bufferWrapper = ByteBuffer.allocate(1);
            int c, index=0;
            // Each byte is written at position index, then the array is copied into a new buffer
            // whose length is index plus two, so the buffer grows by one byte per byte read.
            do
            {
                c = is.read();
                if(c != -1)
                {
                    byte b = (byte)c;
                    bufferWrapper.put(index, b);
                    ByteBuffer tmpBb = ByteBuffer.allocate(index + 1 + 1);
                    tmpBb.put(bufferWrapper.array());
                    bufferWrapper = tmpBb;
                    index++;
                }
            }while (c != -1);

            respString = new String(bufferWrapper.array());
        }
        catch(Exception ex){}
        finally
        {
            try
            {
                if(conn != null)
                    conn.disconnect();
            }
            catch(Exception ex2){}
        }
        return respString;
    }

    /**
     * Builds a JSON array with one object per record. A key is kept only when the key followed by
     * a comma appears in elements, so the list must end with a comma: "title,date," keeps title
     * and date. Values must be Strings, null values are left out, keys follow the map's iteration
     * order, and a record with no matching keys gives {}.
     */
    public static String getJSONString(PageLoader pgLoader, String elements)
    {
        StringBuilder jsonStr = new StringBuilder();
        jsonStr.append("[");
        for(int i=0; i < pgLoader.getCount();i++)
        {
            if(i > 0)
                jsonStr.append(",");
            jsonStr.append("{");
            Object[] keys = pgLoader.elementsObj.get(i).keySet().toArray();
            boolean first = true;
            for(Object key: keys)
            {
                if(elements.contains((String)key + ","))
                {
                    String val = (String)pgLoader.elementsObj.get(i).get((String)key);
                    if(val != null)
                    {
                        if(!first)
                            jsonStr.append(",");
                        // JSONObject.quote escapes the value and wraps it in quotes; the key is
                        // written as it is.
                        jsonStr.append("\"" + (String)key + "\":" + JSONObject.quote(val));
                        first = false;
                    }
                }
            }
            jsonStr.append("}");
        }
        jsonStr.append("]");
        return jsonStr.toString();
    }

    /**
     * Loads params[0], a URL string, into a Drawable, or returns null when the request, the
     * decoding or memory fails.
     */
    public static class asyncImgLoad extends AsyncTask<Object, String, Drawable>
    {
        @Override
        protected Drawable doInBackground(Object... params)
        {
            PageLoader.asyncImgLoadInstances++;
            String urlString = (String)params[0];
            URL url = null;
            HttpURLConnection urlConnection = null;
            BufferedInputStream inStream = null;
            Drawable imgDrawable = null;
            try
            {
                url = new URL(urlString);
                urlConnection = (HttpURLConnection)url.openConnection();
                inStream = new BufferedInputStream(urlConnection.getInputStream());
                imgDrawable = Drawable.createFromStream(inStream, urlString);
                inStream.close();
                urlConnection.disconnect();
            }
            catch(OutOfMemoryError ex){}
            catch(NullPointerException ex){}
            catch(Exception ex){}
            finally
            {
                // After a normal run the stream is already closed and the connection disconnected;
                // this block covers the paths where an error skipped those steps.
                if(inStream != null)
                    try
                    {
                        inStream.close();
                    }
                    catch (IOException e){}
                if(urlConnection != null)
                    urlConnection.disconnect();
            }
            // The count is lowered on every path, as every error is caught above.
            PageLoader.asyncImgLoadInstances--;
            return imgDrawable;
        }
    }

    /**
     * Not static, so it is created through a PageLoader instance, though it calls only static
     * helpers.
     */
    public class asyncLoader extends AsyncTask<Object, String, String>
    {
        /**
         * Filled by sendSyncGet; it stays empty for POSTs.
         */
        HashMap<String, Object> returnParams;

        @Override
        protected String doInBackground(Object... params)
        {
            // params[0] is a map holding "target_url" and any form fields. The URL is removed from
            // the caller's own map, so that map cannot be reused for a second run.
            HashMap<String, Object> posted_params = (HashMap<String, Object>) params[0];
            String target_url = (String)posted_params.get("target_url");
            posted_params.remove("target_url");
            this.returnParams = new HashMap<String, Object>();

            String sendCookie = getStoredCookies();

            // A map that is empty once the URL is removed means a GET; any other entry means a
            // POST of those fields.
            return(posted_params.size() == 0) ? PageLoader.sendSyncGet(returnParams, target_url, sendCookie) : PageLoader.sendSyncPost(target_url, posted_params, sendCookie);
        }

        public int getResponseCode()
        {
            // Returns 0 for a POST or a failed GET. Call it only after doInBackground, as
            // returnParams is null until then.
            return(this.returnParams.containsKey("responseCode") && this.returnParams.get("responseCode") != null) ? ((Integer)this.returnParams.get("responseCode")).intValue() : 0;
        }
    }

    /**
     * Requests params[0]'s "target_url" and parses the XML reply into a new PageLoader whose
     * records start at "start_element". It returns null when no response stream was obtained.
     */
    public static class asyncParse extends AsyncTask<Object, String, PageLoader>
    {
        @Override
        protected PageLoader doInBackground(Object... params)
        {
            HashMap<String, Object> posted_params = (HashMap<String, Object>) params[0];
            String target_url = (String)posted_params.get("target_url");
            // "method" and "start_element" are removed so they are not posted, while "target_url"
            // and "collect_nrdata" stay in the map and are sent as form fields on a POST. A
            // missing method throws at the compare below, and the task returns null.
            String method = (String)posted_params.remove("method");
            String start_element = (String)posted_params.remove("start_element");
            Object[] retVals = null;
            PageLoader pgLoader = null;

            HttpURLConnection conn = null;

            InputStream is = null;
            Map<String, List<String>> headerAuthCookies = null;

            try
            {
                String sendCookie = getStoredCookies();

                // "get" in any letter case picks GET; any other value posts.
                if(method.compareToIgnoreCase("get") == 0)
                {
                    retVals = PageLoader.getSyncGetStream(target_url, sendCookie);
                    conn = (HttpURLConnection) retVals[0];
                    is = (InputStream) retVals[1];
                    headerAuthCookies = (Map<String, List<String>>) retVals[2];
                }
                else
                {
                    retVals = PageLoader.getSyncPostStream(target_url, posted_params, sendCookie);
                    conn = (HttpURLConnection) retVals[0];
                    is = (InputStream) retVals[1];
                    headerAuthCookies = (Map<String, List<String>>) retVals[2];
                }
                pgLoader = new PageLoader(start_element);
                // Only the key's presence matters. nrData is created here because the handler
                // writes to it without checking.
                if(posted_params.get("collect_nrdata") != null)
                {
                    pgLoader.nonRecordData = true;
                    pgLoader.nrData = new HashMap<>();
                }
                if(is != null)
                {
                    // Parsing reads straight from the network stream, so the request helper's read
                    // timeout limits each wait.
                    pgLoader.ParseXml(is);
                }
            }
            catch (Exception ex)
            {
            }
            finally
            {
                if(is != null)
                {
                    try
                    {
                        is.close();
                    }
                    catch(Exception e){}
                }

                if(conn != null)
                {
                    try
                    {
                        conn.getResponseMessage();
                        conn.disconnect();
                    }
                    catch(Exception e){}
                }
                // Cookies are saved after the stream is closed, using headers that were read
                // before the body.
                if(headerAuthCookies!=null)
                    setStoredCookies(headerAuthCookies.get("set-cookie"));
            }

            // no response stream means no result
            if(is == null)
                pgLoader = null;

            return pgLoader;
        }
    }
}
