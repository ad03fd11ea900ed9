/*
 * Declares calls to a site's context server made for a user: an async HTTP client for the site, a
 * request builder bound to that client and a path, and a JSON POST whose answer is read as a given
 * class. It also declares reading the session id and profile id from a request.
 */
package org.selveno.modules.marketingfactory.admin;

import com.ning.http.client.AsyncHttpClient;

import java.io.IOException;

import javax.jcr.AccessDeniedException;
import javax.servlet.http.HttpServletRequest;

import org.selveno.services.content.decorator.JCRUserNode;

/**
 * Calls to a site's context server on behalf of a user, and the visitor ids of a request.
 */
public interface ContextServerService {

    AsyncHttpClient initAsyncHttpClient(JCRUserNode currentUserNode, String siteKey) throws AccessDeniedException;

    /**
     * Takes the client from initAsyncHttpClient for the same user and site; the flags choose GET
     * or not, and whether authorization and the unomi key are added.
     */
    AsyncHttpClient.BoundRequestBuilder initAsyncRequestBuilder(JCRUserNode currentUserNode, String siteKey, AsyncHttpClient asyncHttpClient, String path,
            boolean isGetMethod, boolean addAuthorization, boolean addUnomiKey) throws AccessDeniedException;

    <T> T executePostRequest(JCRUserNode currentUserNode, String siteKey, String path, String json, Class<T> tClass) throws AccessDeniedException, IOException;

    String getWemSessionId(HttpServletRequest request);

    String getProfileId(HttpServletRequest request);
}
