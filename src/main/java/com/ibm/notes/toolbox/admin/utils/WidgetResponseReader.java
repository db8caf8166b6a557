package com.ibm.notes.toolbox.admin.utils;

import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MILLISECOND;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.SECOND;
import static java.util.Calendar.YEAR;

import com.ibm.notes.toolbox.admin.Activator;
import com.ibm.workplace.notes.ipc.xml.parser.ParserException;
import com.ibm.workplace.notes.ipc.xml.parser.SAXReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parse an XML result from Notes IPC in the form of
 * <pre>
 * 		{@code
 * <?xml version="1.0" encoding="UTF-8"?>
 * <widgetcatalog>
 * 		<getcatalogentries error="0" statusmsg="success" database="weatherData"
 *					view="ByCategory1.2" replicaid="123456">
 *			<entry lastmodified="2008,04,02,14,47,21,0" UNID="A577759CE8269205852573FD005954B1"
 *					title="widget title" category="widget category" categoryxpath=""/>
 *		</getcatalogentries>
 *	</widgetcatalog>
 *	}
 * </pre>
 * The delivered results is of the form List<Properties>, where each item
 * contains the properties of a single widget. 
 * Standard error code as described in the ipc toolkit can be retrieved with
 * <code>getErrorCode</code> and the error message with <code>getErrorMessage</code>
 */
class WidgetResponseReader extends SAXReader {

	/* constants */
	/** class name */
	private final static String CLASS_NAME = WidgetResponseReader.class.getName();

	// Attributes carrying the error status of the response
	private static final String ERROR   = "error"; //$NON-NLS-1$
	private static final String STATUS  = "statusmsg"; //$NON-NLS-1$
	
	/* Reserved attributes of the dispatcher request */
	public static final String DATABASE = "database"; //$NON-NLS-1$
	public static final String VIEW = "view"; //$NON-NLS-1$
	public static final String CATEGORIES = "categories"; //$NON-NLS-1$
	
	/* Elements of the dispatcher request */
	public static final String REQUEST = "request"; //$NON-NLS-1$
	public static final String CATALOG = "widgetcatalog"; //$NON-NLS-1$
	public static final String CATALOG_ENTRIES = "getcatalogentries"; //$NON-NLS-1$
	public static final String CATALOG_ENTRY = "getcatalogentry"; //$NON-NLS-1$
	public static final String SERVER = "server"; //$NON-NLS-1$
	public static final String NAME = "name"; //$NON-NLS-1$
	public static final String CATEGORY = "category"; //$NON-NLS-1$
	public static final String UNID = "UNID";
	
	/* Fields of the dispatcher request response */
	public static final String LAST_MODIFIED = "lastmodified"; //$NON-NLS-1$
	public static final String URL = "URL"; //$NON-NLS-1$
	public static final String TITLE = "title"; //$NON-NLS-1$
	public static final String SIGNED = "signed"; //$NON-NLS-1$
	public static final String ENTRIES = "entries"; //$NON-NLS-1$
	public static final String ENTRY = "entry"; //$NON-NLS-1$
	public static final String REPLICAID = "replicaid"; //$NON-NLS-1$
	public static final String PLATFORM = "platform"; //$NON-NLS-1$
	
	private String errorCode; // the result error code of the dispatcher request
	private String errorMessage; // the result error message of the dispatcher request

	/**
	 * This is set after the first parse attempt even if it failed. Each getter parses at most
	 * once, and later calls see whatever was collected.
	 */
	private boolean parsed = false; // indicates if the request was processed
	List<Properties> result = new ArrayList<Properties>();
	private String replicaId = null;
	private String server = null;
	
	public WidgetResponseReader( String server, InputStream inputSource ) throws ParserException {
		super(inputSource);
		this.server = server;
	}

	@SuppressWarnings("boxing")
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	throws SAXException {

        // Each entry element becomes one Properties item in result, in document order.
        if (ENTRY.equals(qName)) {
        	String error = null;
        	String status = null;
        	Properties p = new Properties();
        	
        	for (int i=0; i<attributes.getLength(); i++) {
        		String attr = attributes.getQName(i);
        		String value = attributes.getValue(i);
        		// The error and statusmsg names match case-insensitively; all other attributes
        		// must match exactly.
        		if (ERROR.equalsIgnoreCase(attr)) {
        			error = value;
        			continue;
        		} else if (STATUS.equalsIgnoreCase(attr)) {
        			status = value;
        			continue;
        		} else if (LAST_MODIFIED.equals(attr)) {
        			// handle date parsing into an actual date
        			// date format - lastmodified="2008,04,02,14,47,21,0"
        			// ( yyyy,MM,dd,HH,mm,ss,SSS )
        			if (value.length() > 0) {
        				// For example, "2008,04,02,14,47,21,0" sets month index 3 (April, since
        				// Calendar months start at 0). It is stored as milliseconds in the default
        				// time zone.
        				String[] s = value.split(",");
        				Calendar c = Calendar.getInstance();
        				c.set(YEAR, Integer.parseInt(s[0]));
        				c.set(MONTH, Integer.parseInt(s[1])-1);
        				c.set(DAY_OF_MONTH, Integer.parseInt(s[2]));
        				// A "-1" in the hour slot means a date only; the remaining slots are then
        				// not read.
        				if (!"-1".equals(s[3])) {
        					c.set(HOUR_OF_DAY, Integer.parseInt(s[3]));
        					c.set(MINUTE, Integer.parseInt(s[4]));
        					c.set(SECOND, Integer.parseInt(s[5]));
        					c.set(MILLISECOND, Integer.parseInt(s[6]));
        				} else { // no time given, start at midnight
        					c.set(HOUR_OF_DAY, 0);
        					c.set(MINUTE, 0);
        					c.set(SECOND, 0);
        					c.set(MILLISECOND, 0);
        				}
        				
        				p.setProperty(LAST_MODIFIED, String.valueOf(c.getTimeInMillis()));
        				
        			} else {
        				// An empty attribute is stored as "0".
        				p.setProperty(LAST_MODIFIED, "0");
                    }
        		} else if (UNID.equals(attr)) {
        			// build a notes:// URL to the catalog document from server, replica ID and UNID
        			final StringBuilder s = new StringBuilder(256);
        			s.append("notes://"); //$NON-NLS-1$
                	if (null != server && server.trim().length() > 0) {
                		s.append(server.replace('/', '@'));
                	}
                	// replicaId comes from the enclosing getcatalogentries or getcatalogentry
                	// element. Its start tag is seen before its entries, so the ID is set by the
                	// time they are read.
                	s.append("/__").append(replicaId).append(".nsf/0/").append(value).append("?OpenDocument"); //$NON-NLS-1$
        			
        			p.setProperty(URL, s.toString());
        		} else {
        			// Other attributes are kept under their own names, such as title, signed and
        			// platform.
        			p.setProperty(attr, value);
        		}
        	}
        	// An entry-level error is only logged. The entry is still added and does not set the
        	// reader's error code.
        	if (error != null) {
        		Activator.logger.logp(Level.FINE, CLASS_NAME, "startElement", "Error {0} ({1}) occurred processing catalog entry {2}", 
        				new Object[] {error,
        				status,
        				p.getProperty(WidgetResponseReader.TITLE)});
        	}
        	result.add(p);
        } else if (CATALOG_ENTRIES.equals(qName) || CATALOG_ENTRY.equals(qName)) {
	    	// The status message is taken only when an error attribute is present, so without one
	    	// both fields stay null.
	    	if( attributes.getValue( ERROR ) != null ) {
	    		this.errorCode = attributes.getValue( ERROR );
				this.errorMessage = attributes.getValue( STATUS );
	    	}
	    	replicaId = attributes.getValue(REPLICAID);
        }
	}

	public Object getResultObject() {
		if( parsed == false ) {
	    	parse();
	    }
		return result;
	}
    
    private void parse() {
    	try {
    		// Parse failures are logged and not rethrown. The result keeps the entries read before
    		// the failure, and the error code becomes "-1".
    		this.Parse();
    	} catch( Throwable t ) {
            Activator.logger.logp(Level.SEVERE, CLASS_NAME, "parse", "An unexpected error occurred parsing the IPC response", t); //$NON-NLS-1$
            this.errorCode = "-1"; //$NON-NLS-1$
    	}
    	parsed = true;
    }
    
    public String getErrorCode() {
    	if( parsed == false ) {
            parse();
        }
        return (this.errorCode == null) ? "0" : this.errorCode; // error code zero by default //$NON-NLS-1$
    }
    
    public String getErrorMessage() {
    	if( parsed == false ) {
            parse();
        }
        return (this.errorMessage == null) ? "" : this.errorMessage; // empty error message by default //$NON-NLS-1$
    }
}
