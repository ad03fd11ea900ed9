// Start of the settings module, doing the CMS platform's part and no more: it starts the context-server stand-in,
// an Apache Felix framework and the module's own Spring file, creates a site, sends WemSettings its requests, calls the
// module's context-server service, then follows a bundle packed from a folder of definitions through a module restart.
// Arguments: <definitions folder> <username> <password> [<context server URL>]; the stand-in accepts karaf / karaf.
package examples;

import com.ning.http.client.AsyncHttpClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;

import org.apache.felix.framework.FrameworkFactory;
import org.eclipse.gemini.blueprint.context.BundleContextAware;
import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.selveno.bin.ActionResult;
import org.selveno.modules.marketingfactory.actions.WemSettings;
import org.selveno.modules.marketingfactory.admin.ContextServerStatus;
import org.selveno.modules.marketingfactory.admin.internal.ContextServerServiceImpl;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRUserNode;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import stubs.ContextServerStandIn;

public class SettingsExample {

    /**
     * The site is created under /sites in both the live and default workspaces under this name.
     */
    private static final String SITE = "exampleSite";

    /**
     * Both itemId and metadata.id are "exampleForm", the key the mapping is later read and deleted
     * by.
     */
    private static final String FORM_MAPPING = "{\"itemId\":\"exampleForm\",\"metadata\":{\"id\":\"exampleForm\",\"name\":\"Example form\"}}";

    public static void main(String[] args) throws Exception {
        // Created before run so the finally block can stop it even when run throws.
        ContextServerStandIn contextServer = new ContextServerStandIn("karaf", "karaf");
        try {
            run(args, contextServer);
        } finally {
            contextServer.stop();
        }
    }

    private static void run(String[] args, ContextServerStandIn contextServer) throws Exception {
        // The temporary directory is deleted only at the end of run, so it stays behind if a step
        // throws first.
        Path storage = Files.createTempDirectory("felix");
        Framework felix = new FrameworkFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        // Felix is started before its bundle context is taken, and the module needs that context
        // when it loads.
        felix.start();
        BundleContext bundleContext = felix.getBundleContext();
        GenericXmlApplicationContext module = loadModule(bundleContext);

        // the site, also published to the live workspace, where a distant publication server keeps its settings
        JCRTemplate.getInstance().getSessionFactory().getCurrentSystemSession("live", null, null).getNode("/sites").addNode(SITE, JCRNodeWrapper.SITE_TYPE);
        // The default-workspace site is the node handed to WemSettings and to the requests below.
        JCRSessionWrapper session = JCRTemplate.getInstance().getSessionFactory().getCurrentSystemSession("default", null, null);
        JCRNodeWrapper site = session.getNode("/sites").addNode(SITE, JCRNodeWrapper.SITE_TYPE);
        WemSettings wemSettings = module.getBean(WemSettings.class);
        // The URL is optional and defaults to the ContextServerStandIn's URL; the username and
        // password arguments must be given.
        String settings = new JSONObject().put("contextServerURL", args.length > 3 ? args[3] : contextServer.getUrl())
                .put("contextServerUsername", args[1]).put("contextServerPassword", args[2]).toString();
        // Save first, then an empty body to read back, then a malformed body, printing each result
        // code and JSON.
        print("save settings", send(wemSettings, site, session, settings));
        print("read settings", send(wemSettings, site, session, ""));
        print("malformed body", send(wemSettings, site, session, "{not json"));

        ContextServerServiceImpl service = module.getBean(ContextServerServiceImpl.class);
        JCRUserNode editor = new JCRUserNode("canAccessMarketingFactory");
        show("available", () -> service.isAvailable(SITE));
        // The status is null for a site without settings, so Optional turns it into a printed null
        // instead of a NullPointerException.
        show("status", () -> Optional.ofNullable(service.getContextServerStatus(SITE)).map(ContextServerStatus::getCurrentStatus).orElse(null));
        // A user built with no argument is refused; show prints the exception and the run goes on.
        show("POST without permission", () -> service.executePostRequest(new JCRUserNode(), SITE, "/cxs/rules", FORM_MAPPING, Map.class));
        // otherSite has no settings, so the client comes back null and nothing needs closing.
        show("async client for a site without settings", () -> service.initAsyncHttpClient(editor, "otherSite"));
        show("async GET /cxs/cluster", () -> {
            try (AsyncHttpClient client = service.initAsyncHttpClient(editor, SITE)) {
                AsyncHttpClient.BoundRequestBuilder get = service.initAsyncRequestBuilder(editor, SITE, client, "/cxs/cluster", true, true, true);
                // The builder can be null, so it is checked before the request runs; the client is
                // closed by the try.
                return get == null ? null : get.execute().get().getStatusCode();
            }
        });
        show("form mapping saved", () -> service.saveFormMapping(SITE, FORM_MAPPING));
        show("form mapping read", () -> service.getFormMapping(SITE, "exampleForm"));
        show("form mapping deleted", () -> service.deleteFormMapping(SITE, "exampleForm"));
        // Read again after the delete to show the mapping is gone.
        show("form mapping read", () -> service.getFormMapping(SITE, "exampleForm"));
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setParameter("wemSessionId", "session-from-url");
        request.setCookies(new Cookie("context-profile-id", "profile-from-cookie"));
        // The session id comes from the request parameter and the profile id from the cookie set
        // above.
        show("wemSessionId", () -> service.getWemSessionId(request));
        show("profileId", () -> service.getProfileId(request));

        // Installed from the jar packed in memory, under the location "example-definitions".
        Bundle bundle = bundleContext.installBundle("example-definitions", packBundle(Path.of(args[0])));
        // Waits for STARTED, so any listener the module registered has handled the start before
        // the server's items are printed.
        whenDelivered(bundleContext, BundleEvent.STARTED, bundle::start);
        System.out.println("server holds, after the bundle started: " + contextServer.getItemIds());
        module.close();
        System.out.println("server holds, after the module stopped: " + contextServer.getItemIds());
        // A fresh context is loaded with the same bundle context while the definitions bundle is
        // still started.
        module = loadModule(bundleContext);
        System.out.println("server holds, after the module started again: " + contextServer.getItemIds());
        whenDelivered(bundleContext, BundleEvent.STOPPED, bundle::stop);
        System.out.println("server holds, after the bundle stopped: " + contextServer.getItemIds());
        module.close();

        // waitForStop(0) waits with no timeout; the walk is then sorted in reverse, putting files
        // before their folders, so each folder is empty when deleted.
        felix.stop();
        felix.waitForStop(0);
        try (var files = Files.walk(storage)) {
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        }
    }

    /**
     * Loads the module's own Spring file, handing the OSGi bundle context to the beans that ask for it, as the
     * platform's OSGi Spring layer does.
     */
    public static GenericXmlApplicationContext loadModule(BundleContext bundleContext) {
        GenericXmlApplicationContext module = new GenericXmlApplicationContext();
        // Registered before load and refresh, so it applies to every bean the refresh creates, and
        // before each bean's init callbacks, so beans already hold the context when they
        // initialise.
        module.getBeanFactory().addBeanPostProcessor(new BeanPostProcessor() {
            @Override
            public Object postProcessBeforeInitialization(Object bean, String beanName) {
                if (bean instanceof BundleContextAware) {
                    ((BundleContextAware) bean).setBundleContext(bundleContext);
                }
                return bean;
            }
        });
        module.load("classpath:META-INF/spring/marketing-factory.xml");
        module.refresh();
        return module;
    }

    /**
     * Runs WemSettings for a request on the site's node with the given body, as the platform does.
     */
    public static ActionResult send(WemSettings wemSettings, JCRNodeWrapper site, JCRSessionWrapper session, String body) throws Exception {
        // The path names the site, as in /sites/exampleSite.wemSettings.do.
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/sites/" + site.getName() + ".wemSettings.do");
        // The declared encoding matches the UTF-8 bytes written below, so the body decodes as
        // sent.
        request.setCharacterEncoding("UTF-8");
        request.setContent(body.getBytes(StandardCharsets.UTF_8));
        Resource resource = new Resource(site);
        // The action gets an empty parameter map; all input is in the body.
        return wemSettings.doExecute(request, new RenderContext(resource), resource, session, Map.of(), new URLResolver());
    }

    /**
     * Packs a folder laid out as the module's bundle folders (conditions/, rules/, ...) into a bundle that holds them
     * under META-INF/marketing-factory.
     */
    public static InputStream packBundle(Path folder) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        // Bundle-ManifestVersion 2 and the symbolic name make the jar an OSGi bundle that Felix
        // can install.
        manifest.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        manifest.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, "example-definitions");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<Path> paths;
        try (var files = Files.walk(folder)) {
            // The walk includes the folder itself, and sorting puts each folder before its
            // contents, giving a stable entry order.
            paths = files.sorted().collect(Collectors.toList());
        }
        try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
            for (Path path : paths) {
                // Paths are made relative and use forward slashes, so folder/rules/a.json becomes
                // META-INF/marketing-factory/rules/a.json.
                String name = "META-INF/marketing-factory/" + folder.relativize(path).toString().replace('\\', '/');
                // Directory entries need exactly one trailing slash; the root folder's relative
                // path is empty, giving "META-INF/marketing-factory/".
                jar.putNextEntry(new JarEntry(Files.isDirectory(path) ? name.replaceAll("/*$", "/") : name));
                // Only regular files carry content; directory entries stay empty.
                if (Files.isRegularFile(path)) {
                    Files.copy(path, jar);
                }
            }
        }
        // The whole jar is held in memory and read back from the byte array.
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    /**
     * Changes a bundle, then waits until its event has reached the listeners registered before: Felix delivers
     * bundle events asynchronously, on one thread and in order.
     */
    private static void whenDelivered(BundleContext bundleContext, int eventType, BundleChange change) throws Exception {
        CountDownLatch delivered = new CountDownLatch(1);
        BundleListener listener = event -> {
            if (event.getType() == eventType) {
                delivered.countDown();
            }
        };
        // The listener is added before the change so an event delivered at once cannot be missed.
        bundleContext.addBundleListener(listener);
        change.run();
        // Waits at most 10 seconds, then carries on whether or not the event came; the listener is
        // removed either way.
        delivered.await(10, TimeUnit.SECONDS);
        bundleContext.removeBundleListener(listener);
    }

    /**
     * Lets a method reference such as bundle::start, which may throw BundleException, be passed as
     * the change.
     */
    private interface BundleChange {
        void run() throws BundleException;
    }

    private static void print(String label, ActionResult result) {
        System.out.println(label + ": " + result.getResultCode() + " " + result.getJson());
    }

    /**
     * An exception is printed in place of the result, so one failing step does not stop the steps
     * after it.
     */
    private static void show(String label, Callable<Object> call) {
        try {
            System.out.println(label + ": " + call.call());
        } catch (Exception e) {
            System.out.println(label + ": " + e);
        }
    }
}
