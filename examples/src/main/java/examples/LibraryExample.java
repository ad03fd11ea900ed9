// Start of the library parts: builds a route id with RouteIds and splits it back, then reads a Parameter's default value.
// Arguments: <tenant, or - for the system tenant> <config id> <default value>
package examples;

import org.apache.unomi.api.Parameter;
import org.apache.unomi.router.api.RouteIds;

public class LibraryExample {

    public static void main(String[] args) {
        try {
            String routeId = RouteIds.of(args[0].equals("-") ? null : args[0], args[1]);
            System.out.println("route id: " + routeId + ", its config id: " + RouteIds.configId(routeId));
        } catch (IllegalArgumentException e) {
            System.out.println("route id refused: " + e.getMessage());
        }
        Parameter parameter = new Parameter();
        System.out.println("parameter default value before it is set: " + parameter.getDefaultValue());
        parameter.setDefaultValue(args[2]);
        System.out.println("parameter default value: " + parameter.getDefaultValue());
    }
}
