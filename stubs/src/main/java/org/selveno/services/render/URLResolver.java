// Stand-in for the CMS platform, which can't be had here: the resolver of the request's URL, of which nothing is called.
package org.selveno.services.render;

public class URLResolver {
}
