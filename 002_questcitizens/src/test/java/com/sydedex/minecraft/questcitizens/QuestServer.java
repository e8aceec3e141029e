package com.sydedex.minecraft.questcitizens;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import standin.StandInPlayer;
import standin.StandInServer;

/**
 * QuestCitizens loaded from its plugin.yml by the stand-in server (with the Citizens, PlaceholderAPI and Vault
 * stand-ins), driven through console lines as a user drives it.
 */
final class QuestServer implements AutoCloseable {
    final Path dir;
    final List<String> out = new ArrayList<>();
    final StandInServer server;

    /** Each pair of {@code edits} replaces a text of the bundled config.yml before the start. */
    QuestServer(Path dir, Set<String> without, String... edits) {
        this.dir = dir;
        try {
            String config = Files.readString(Path.of("target/classes/config.yml"));
            for (int i = 0; i < edits.length; i += 2) {
                // A changed bundled config fails here, not with a test quietly running on
                // defaults.
                if (!config.contains(edits[i])) {
                    throw new IllegalArgumentException("config.yml has no " + edits[i]);
                }
                // Edits come in pairs; an odd count throws on the missing replacement.
                // String.replace changes every occurrence, so a text must be unique enough to hit
                // only the intended key.
                config = config.replace(edits[i], edits[i + 1]);
            }
            // Written before any plugin starts, so the plugin reads the edited file at start.
            Files.writeString(Files.createDirectories(dataFolder()).resolve("config_1.0.0.yml"), config);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        server = new StandInServer(dir.toFile(), out::add);
        server.startPlugins(List.of(Path.of("target/classes")), without);
    }

    QuestServer(Path dir, String... edits) {
        this(dir, Set.of(), edits);
    }

    Path dataFolder() {
        return dir.resolve("plugins/QuestCitizens");
    }

    /** Runs the lines and returns what they printed. */
    List<String> run(String... lines) {
        // Marks where this call's output begins in the shared log.
        int from = out.size();
        for (String line : lines) {
            server.execute(line);
        }
        // Copied because subList is a view of out, which later output would invalidate.
        return new ArrayList<>(out.subList(from, out.size()));
    }

    /** Runs the lines and returns what they printed, as one text. */
    String text(String... lines) {
        return String.join("\n", run(lines));
    }

    StandInPlayer player(String name) {
        return server.player(name);
    }

    @Override
    public void close() {
        server.stop();
    }
}
