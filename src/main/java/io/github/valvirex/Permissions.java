package io.github.valvirex;

import org.bukkit.permissions.Permissible;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Permission decisions for newsletters.
 */
public final class Permissions {

    /** Read one or all newsletters. */
    public static final String READ = "newsletter.read";

    /** Receive the unread notice on join. */
    public static final String NOTIFY = "newsletter.notify";

    /**
     * Edit newsletters. Granular: {@code newsletter.edit} for all newsletters,
     * {@code newsletter.edit.<name>} for just one.
     */
    public static final String EDIT = "newsletter.edit";

    /** Admin commands. */
    public static final String ADMIN = "newsletter.admin";

    private Permissions() {
    }

    /** May edit the given newsletter, via the global or the per-newsletter node. */
    public static boolean canEdit(Permissible who, Newsletter newsletter) {
        // Passes on the global node alone, or on the node built from the newsletter's suffix, e.g.
        // "newsletter.edit.weekly".
        return who.hasPermission(EDIT) || who.hasPermission(EDIT + "." + newsletter.permissionSuffix());
    }

    /** As {@link #canEdit(Permissible, Newsletter)} but keyed by a bare suffix string. */
    public static boolean canEdit(Permissible who, String permissionSuffix) {
        return who.hasPermission(EDIT) || who.hasPermission(EDIT + "." + permissionSuffix);
    }

    /**
     * True if holds the global {@code newsletter.edit} node or any granted
     * {@code newsletter.edit.<name>} node among the effective permissions.
     */
    public static boolean canEditAnything(Permissible who) {
        if (who.hasPermission(EDIT)) {
            return true;
        }
        // The check is against effective permissions because there is no wildcard-aware
        // hasPermission for "any child of newsletter.edit".
        for (PermissionAttachmentInfo info : who.getEffectivePermissions()) {
            // Only nodes granted true count; a node set explicitly to false does not give edit
            // access.
            if (info.getValue() && info.getPermission().startsWith(EDIT + ".")) {
                return true;
            }
        }
        return false;
    }

    /** True when the sender may run admin commands. */
    public static boolean isAdmin(Permissible who) {
        return who.hasPermission(ADMIN);
    }
}
