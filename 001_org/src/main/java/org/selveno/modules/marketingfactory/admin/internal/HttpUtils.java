/*
 * The three request methods all go through one private execute, which applies the optional
 * headers, runs the request with the given context and sorts the status code, so the status rules
 * live in one place.
 */
package org.selveno.modules.marketingfactory.admin.internal;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.selveno.modules.marketingfactory.admin.ContextServerHttpException;

/**
 * Requests to a context server. Each returns the answer's entity, which the caller consumes; an HTTP error answer
 * throws {@link ContextServerHttpException}, except a GET answered 404, which returns null.
 */
public final class HttpUtils {

    private HttpUtils() {
    }

    public static HttpEntity executeGetRequest(CloseableHttpClient httpClient, String url, Map<String, String> headers, HttpContext context) throws IOException {
        return execute(httpClient, new HttpGet(url), headers, context);
    }

    public static HttpEntity executePostRequest(CloseableHttpClient httpClient, String url, String json, Map<String, String> headers, HttpContext context) throws IOException {
        HttpPost post = new HttpPost(url);
        // Sent as application/json; this ContentType carries UTF-8, which StringEntity uses to
        // encode the text.
        post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        return execute(httpClient, post, headers, context);
    }

    public static HttpEntity executeDeleteRequest(CloseableHttpClient httpClient, String url, Map<String, String> headers, HttpContext context) throws IOException {
        return execute(httpClient, new HttpDelete(url), headers, context);
    }

    private static HttpEntity execute(CloseableHttpClient httpClient, HttpRequestBase request, Map<String, String> headers, HttpContext context) throws IOException {
        if (headers != null) {
            // setHeader replaces any header of the same name already on the request; a null map
            // adds none.
            headers.forEach(request::setHeader);
        }
        HttpResponse response = httpClient.execute(request, context);
        int status = response.getStatusLine().getStatusCode();
        // Only a GET treats 404 as absent; a POST or DELETE answered 404 falls through to the
        // exception below. The body is consumed first so that the connection is released.
        if (status == HttpStatus.SC_NOT_FOUND && request instanceof HttpGet) {
            EntityUtils.consume(response.getEntity());
            return null;
        }
        // A 401 to a POST gives a message such as "POST <url> answered 401 <body>"; answers below
        // 400 fall through and are returned.
        if (status >= 400) {
            String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "";
            throw new ContextServerHttpException(status, request.getMethod() + " " + request.getURI() + " answered " + status + " " + body);
        }
        // May be null for an answer without a body; EntityUtils.consume, which callers pass it to,
        // does nothing with null.
        return response.getEntity();
    }
}
