// Stand-in for the proxy API, not the real one: only the members that the plug-in and the console proxy use.
package com.velocitypowered.api.command;

import java.util.Collection;

public interface CommandMeta {
    /** The primary alias and the others, as given to the builder. */
    Collection<String> getAliases();

    interface Builder {
        Builder aliases(String... aliases);
        Builder plugin(Object plugin);
        CommandMeta build();
    }
}
