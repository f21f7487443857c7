// Stand-in for the command library (not served here): turns one typed word into an argument value.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /** Returns null when the word is not a value of this type. */
    T parse(String word);
}
