/*
 * Gives each test a fresh BrokerStandIn, published through the MdmPropertiesUtils.BROKER_URL
 * system property, and a fresh InMemoryProfileStore. run builds the actions through
 * ActionsExample.createActions, so subclasses drive them by event name and then inspect the
 * store's profiles and the broker's recorded requests.
 */
package org.apache.unomi.plugin.alta_usuario.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import es.consum.mdm.utils.MdmPropertiesUtils;
import examples.ActionsExample;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.unomi.api.Event;
import org.apache.unomi.api.Profile;
import org.apache.unomi.api.actions.Action;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import stubs.BrokerStandIn;
import stubs.InMemoryProfileStore;

/**
 * The actions as the program that loads them runs them: each handed the in-memory store, sending to a broker stand-in.
 */
abstract class ActionTestBase {

    BrokerStandIn broker;
    InMemoryProfileStore store;

    @BeforeEach
    void startBroker() throws IOException {
        broker = new BrokerStandIn();
        // Set before any run, so the actions in this test send to this test's broker.
        System.setProperty(MdmPropertiesUtils.BROKER_URL, broker.getUrl());
        store = new InMemoryProfileStore();
    }

    @AfterEach
    void stopBroker() {
        broker.stop();
        // Cleared so that a later test does not pick up the URL of a broker that has stopped.
        System.clearProperty(MdmPropertiesUtils.BROKER_URL);
    }

    int run(String action, String scope, Map<String, Object> properties) {
        // New actions are built on every call but share the store; the properties are copied so
        // the event gets its own mutable map rather than the immutable Map.of.
        return ActionsExample.createActions(store).get(action).execute(new Action(), new Event(scope, new HashMap<>(properties)));
    }

    Profile onlyProfile() {
        // Fails unless the store holds exactly one profile.
        assertEquals(1, store.getProfiles().size());
        return store.getProfiles().get(0);
    }

    /** The last request that the broker received, its body read as JSON. */
    Map<?, ?> lastSent(String method, String path, String originApp) throws IOException {
        // Takes the newest request; the method, path and origin are compared as one string, so a
        // mismatch shows all three.
        BrokerStandIn.Request request = broker.getRequests().get(broker.getRequests().size() - 1);
        assertEquals(method + " " + path + " " + originApp, request.method() + " " + request.path() + " " + request.originApp());
        return new ObjectMapper().readValue(request.body(), Map.class);
    }
}
