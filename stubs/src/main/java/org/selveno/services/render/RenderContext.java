// Stand-in for the CMS platform, which can't be had here: the context of the request being rendered.
package org.selveno.services.render;

public class RenderContext {

    private final Resource mainResource;

    public RenderContext(Resource mainResource) {
        this.mainResource = mainResource;
    }

    public Resource getMainResource() {
        return mainResource;
    }
}
