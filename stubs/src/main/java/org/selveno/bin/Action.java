// Stand-in for the CMS platform, which can't be had here: the base of the actions that it runs for a request.
package org.selveno.bin;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;

public abstract class Action {

    public abstract ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session,
            Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception;
}
