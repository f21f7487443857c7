/*
 * Describes a server source by display name, permission slug and message colour, white unless
 * overridden.
 */
package net.pelbevo.got2.velocityDocker;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

public interface ServerProvider {
    String getName();
    String getSlug();
    default TextColor getColour() {
        return NamedTextColor.WHITE;
    }
}
