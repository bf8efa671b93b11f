package io.github.valvirex;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * MiniMessage helpers and shared chat components for the plugin. Centralising these keeps command output,
 * join greetings, notices, and book pages all rendering the same way.
 */
public final class Messages {

    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private Messages() {}

    /** A {@code <name>} placeholder resolver, safe for untrusted newsletter names (never treated as tags). */
    public static TagResolver name(String value) {
        // Unparsed placeholders insert the value as plain text, so tag-like characters in a name
        // are not interpreted; null becomes empty.
        return Placeholder.unparsed("name", value == null ? "" : value);
    }

    /** A {@code <version>} placeholder resolver. */
    public static TagResolver version(String value) {
        return Placeholder.unparsed("version", value == null ? "" : value);
    }

    /**
     * Parses a MiniMessage string. If the source is malformed MiniMessage we fall back to the raw text as a
     * literal component — a typo in {@code config.yml} should never make the plugin unusable or throw.
     */
    public static Component parse(String source, TagResolver... resolvers) {
        if (source == null) {
            return Component.empty();
        }
        try {
            // Only RuntimeException is caught; with a malformed source the whole string appears
            // verbatim, tags included.
            return MINI.deserialize(source, resolvers);
        } catch (RuntimeException ex) {
            return Component.text(source);
        }
    }

    /** Used for book pages authored in plain text: no MiniMessage interpretation, just a literal component. */
    public static Component literal(String source) {
        // Null yields an empty component, matching parse, so callers need not check it.
        return source == null ? Component.empty() : Component.text(source);
    }

    /** Strips formatting to recover the plain-text characters of a component. */
    public static String plain(Component component) {
        // Null becomes an empty string, which makes the title truncation a no-op.
        return component == null ? "" : PLAIN.serialize(component);
    }

    public static Component error(String text) {
        return Component.text(text).color(NamedTextColor.RED);
    }

    public static Component info(String text) {
        return Component.text(text).color(NamedTextColor.GRAY);
    }

    public static Component success(String text) {
        return Component.text(text).color(NamedTextColor.GREEN);
    }
}
