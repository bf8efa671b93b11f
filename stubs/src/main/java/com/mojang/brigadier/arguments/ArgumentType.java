// Stand-in for Mojang Brigadier's ArgumentType: turns one typed word into a value.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /**
     * Takes one word; Brigadier's parse reads from a StringReader.
     */
    T parse(String word);
}
