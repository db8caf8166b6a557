package com.ibm.notes.toolbox.admin.utils;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Extra methods for the standard URI class
 *
 */
public class NotesURI {

    public static final String NSF_EXTENSION = ".nsf";
    URI uri;
    /**
     * Filled once by toNRPCURI and reused on every later call.
     */
    URI nrpcURI = null;

    public final static String SCHEME = "notes";

    /**
     * Construct a NotesURI from a URI
     *
     * @param uri
     */
    public NotesURI(URI uri) throws NotesURISyntaxException {
        if (SCHEME.equals(uri.getScheme())) {
            this.uri = uri;
        } else {
            throw new NotesURISyntaxException(uri.toString(), "The scheme is not " + SCHEME); //$NON-NLS-1$
        }

    }

    /**
     * Construct a URI by parsing the given string.
     *
     * @param str
     * @throws URISyntaxException
     */
    public NotesURI(String str) throws URISyntaxException {
        this(new URI(str));
    }

    /**
     * Construct a URI from the given components.
     *
     * @param userInfo
     * @param host
     * @param port
     * @param path
     * @param query
     * @param fragment
     * @throws URISyntaxException
     */
    public NotesURI(String userInfo, String host, int port, String path, String query,
            String fragment) throws URISyntaxException {
        this(new URI(SCHEME, userInfo, host, port, path, query, fragment));
    }

    /**
     * Construct a hierarchical URI from the given components.
     *
     * @param authority
     * @param path
     * @param fragment
     * @throws URISyntaxException
     */
    public NotesURI(String authority, String path, String fragment) throws URISyntaxException {
        this(new URI(SCHEME, authority, path, fragment));
    }

    /**
     * Construct a hierarchical URI from the given components.
     *
     * @param authority
     * @param path
     * @param query
     * @param fragment
     * @throws URISyntaxException
     */
    public NotesURI(String authority, String path, String query, String fragment)
            throws URISyntaxException {
        this(new URI(SCHEME, authority, path, query, fragment));
    }

    /**
     * Construct a URI from the given components.
     *
     * @param ssp
     * @param fragment
     * @throws URISyntaxException
     */
    public NotesURI(String ssp, String fragment) throws URISyntaxException {
        // simple ssp
        this(new URI(SCHEME, ssp, fragment));
    }

    /**
     * Construct a NotesURI from an <b>NRPC</b> URI
     *
     * @param nrpcURI
     * @throws URISyntaxException
     */
    public NotesURI(NRPCURI nrpcURI) throws URISyntaxException {
        String userinfo = nrpcURI.getUserInfo();
        String host = nrpcURI.getHost();
        String path = nrpcURI.getPath();
        int port = nrpcURI.getPort();
        String query = nrpcURI.getQuery();
        String fragment = nrpcURI.getFragment();
        // The database segment takes its extension back: /cat/0/x becomes /cat.nsf/0/x.
        int endOfDbName = path.indexOf('/', 1);
        path = path.substring(0, endOfDbName) + NSF_EXTENSION + path.substring(endOfDbName);
        this.uri = new URI(SCHEME, userinfo, host, port, path, query, fragment);
    }

    /**
     * Create an <b>NRPC</b> URI from this NotesURI
     */
    public URI toNRPCURI() throws URISyntaxException {
        // result is nrpc://host/replicaOfDB/viewname/key

        // use lazy instantiation and only compute if needed
        if (nrpcURI == null) {
            // Get DB replica
            String path = uri.getPath().substring(1);
            // The path must look like "/<name>.nsf/<rest>". Without a second '/', indexOf returns
            // -1 and substring throws. The last four characters of the name are dropped whatever
            // they are.
            String dbNSFName = path.substring(0, path.indexOf('/'));
            String dbName = dbNSFName.substring(0, dbNSFName.length() - NSF_EXTENSION.length());
            String uriPath = path.substring(path.indexOf('/'));

            // Set host
            String host = uri.getHost();
            String prefix = (host != null) ? "/" : "///"; //$NON-NLS-1$ //$NON-NLS-2$
            uriPath = prefix + dbName + uriPath;
            nrpcURI = new URI("nrpc", host, uriPath, null); //$NON-NLS-1$
        }
        return nrpcURI;

    }

    /**
     * Create an <b>NRPC</b> URI from this NotesURI for a specific file
     *
     * @param file
     *            If there is a file part to this, it will be added!
     * @return A URI on the form: nrpc://server/replicaID/Path-into-DB" + "/$file/" + fileName;
     * @throws URISyntaxException
     */
    public URI toNRPCURIForFileWithinURI(String file) throws URISyntaxException {
        String fileExt = ""; //$NON-NLS-1$

        if (file != null) {
            fileExt = "/$file/" + file; //$NON-NLS-1$
        }
        URI uri = toNRPCURI();
        String path = uri.getPath() + fileExt;

        return new URI(uri.getScheme(), uri.getHost(), path, uri.getFragment());
    }
}
