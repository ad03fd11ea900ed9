// Replacement for the es.consum.mdm helper library, which no registry serves.
package es.consum.mdm.utils;

import es.consum.mdm.utils.exceptions.PropagationFailedException;
import es.consum.mdm.utils.model.properties.MdmProperties;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Sends profile data to the broker, on behalf of the application that the events come from.
 */
public class PropagationUtilsV2 {

    public static final String ORIGIN_APP_HEADER = "X-Origin-App";

    private final MdmProperties properties;

    private final String originApp;

    public PropagationUtilsV2(MdmProperties properties, String originApp) {
        this.properties = properties;
        this.originApp = originApp;
    }

    public void sendPOSTToBroker(String json) throws PropagationFailedException, IOException {
        send(new HttpPost(properties.getBrokerUrl()), json);
    }

    public void sendPUTToBroker(String json, String id) throws PropagationFailedException, IOException {
        send(new HttpPut(properties.getBrokerUrl() + "/" + id), json);
    }

    private void send(HttpEntityEnclosingRequestBase request, String json) throws PropagationFailedException, IOException {
        request.setHeader(ORIGIN_APP_HEADER, originApp);
        request.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            if (status < 200 || status > 299) {
                throw new PropagationFailedException("The broker answered " + status + " to " + request.getRequestLine());
            }
        }
    }
}
