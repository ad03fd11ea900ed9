// Start of the four profile actions, doing the part of the program that loads them and no more: it starts the broker
// stand-in (unless -Dmdm.broker.url names another broker), hands each action the in-memory profile store, then runs
// one event a line from standard input: <action> <scope> name=value ...
package examples;

import es.consum.mdm.utils.MdmPropertiesUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.unomi.api.Event;
import org.apache.unomi.api.actions.Action;
import org.apache.unomi.api.actions.ActionExecutor;
import org.apache.unomi.plugin.alta_usuario.actions.AltaUsuario;
import org.apache.unomi.plugin.alta_usuario.actions.ModificarUsuario;
import org.apache.unomi.plugin.alta_usuario.actions.PoblarUsuario;
import org.apache.unomi.plugin.alta_usuario.actions.RecuperarUsuario;
import stubs.BrokerStandIn;
import stubs.InMemoryProfileStore;

public class ActionsExample {

    public static void main(String[] args) throws Exception {
        // The broker is started even when a URL is already configured; in that case it receives
        // nothing, and the finally block stops it.
        BrokerStandIn broker = new BrokerStandIn();
        try {
            if (System.getProperty(MdmPropertiesUtils.BROKER_URL) == null) {
                System.setProperty(MdmPropertiesUtils.BROKER_URL, broker.getUrl());
            }
            InMemoryProfileStore store = new InMemoryProfileStore();
            // One set of actions serves every input line, so profiles stored by one line are seen
            // by the next.
            Map<String, ActionExecutor> actions = createActions(store);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                // The line is trimmed before splitting, so an empty line yields one empty word and
                // is answered with the usage message.
                String[] words = line.trim().split("\\s+");
                if (words.length < 2 || !actions.containsKey(words[0])) {
                    System.out.println("expected: <action> <scope> name=value ..., the action one of " + actions.keySet());
                    continue;
                }
                // Insertion order is kept, so properties reach the event in the order they were
                // typed.
                Map<String, Object> properties = new LinkedHashMap<>();
                for (int i = 2; i < words.length; i++) {
                    // With the split limit of 2, "a=b=c" gives a key "a" with value "b=c", and a
                    // word without "=" maps to "".
                    String[] pair = words[i].split("=", 2);
                    properties.put(pair[0], pair.length > 1 ? pair[1] : "");
                }
                // The count taken before executing lets the subList below print only the requests
                // this event caused.
                int received = broker.getRequests().size();
                System.out.println(words[0] + " returned " + actions.get(words[0]).execute(new Action(), new Event(words[1], properties)));
                // Every stored profile is printed, not only the ones this event touched.
                store.getProfiles().forEach(profile -> System.out.println("  stored profile " + profile.getItemId() + " " + profile.getProperties()));
                broker.getRequests().subList(received, broker.getRequests().size()).forEach(request -> System.out.println("  broker received " + request));
            }
        } finally {
            broker.stop();
        }
    }

    /**
     * The four actions by their event names, each handed the store as its profile and persistence service.
     */
    public static Map<String, ActionExecutor> createActions(InMemoryProfileStore store) {
        AltaUsuario altaUsuario = new AltaUsuario();
        // The same store serves as both profile and persistence service for every action, so a
        // profile saved by one action is found by the others.
        altaUsuario.setProfileService(store);
        altaUsuario.setPersistenceService(store);
        ModificarUsuario modificarUsuario = new ModificarUsuario();
        modificarUsuario.setProfileService(store);
        modificarUsuario.setPersistenceService(store);
        PoblarUsuario poblarUsuario = new PoblarUsuario();
        poblarUsuario.setProfileService(store);
        poblarUsuario.setPersistenceService(store);
        RecuperarUsuario recuperarUsuario = new RecuperarUsuario();
        recuperarUsuario.setProfileService(store);
        recuperarUsuario.setPersistenceService(store);
        // The map is immutable; an unknown event name gets null from it, which main avoids by
        // checking containsKey first.
        return Map.of("altaUsuario", altaUsuario, "modificarUsuario", modificarUsuario, "poblarUsuario", poblarUsuario,
                "recuperarUsuario", recuperarUsuario);
    }
}
