// Stand-in for org.apache.commons.id's UUID, which no registry serves: random UUIDs, handed on to java.util.UUID.
package org.apache.commons.id.uuid;

public final class UUID {

    private final java.util.UUID uuid;

    private UUID(java.util.UUID uuid) {
        this.uuid = uuid;
    }

    public static UUID randomUUID() {
        return new UUID(java.util.UUID.randomUUID());
    }

    @Override
    public String toString() {
        return uuid.toString();
    }
}
