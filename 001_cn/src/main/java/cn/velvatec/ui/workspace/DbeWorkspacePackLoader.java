/*
 * Builds the workspace's pack summaries from local pack storage. read lists every container, opens
 * each in a storage session and turns its pack.json, files folder, drafts and operations into a
 * DbeWorkspacePackInfo. Boards are merged from built-in defaults, the boards object in pack.json
 * and the module folders, and each board gets file, draft and operation counts. Failures are
 * swallowed at every level: a failing pack is dropped, bad metadata falls back to defaults, and
 * unreadable folders count as zero.
 */
package cn.velvatec.ui.workspace;

import cn.velvatec.storage.pack.LocalPackAccess;
import cn.velvatec.storage.pack.LocalPackContainerRef;
import cn.velvatec.storage.pack.LocalPackSession;
import cn.velvatec.ui.DbeUiI18n;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

final class DbeWorkspacePackLoader {

    private DbeWorkspacePackLoader() {
    }

    /**
     * packRoot only decides whether anything is read: when it is not a directory nothing is read,
     * and the containers themselves come from LocalPackAccess.
     */
    static List<DbeWorkspacePackInfo> read(Path packRoot) {
        if (!Files.isDirectory(packRoot)) {
            return List.of();
        }
        try {
            // Packs whose read failed become null and are filtered out; the rest are sorted by id.
            // Any exception while listing yields an empty list.
            return LocalPackAccess.INSTANCE.listContainers().stream()
                    .map(DbeWorkspacePackLoader::readContainer)
                    .filter(Objects::nonNull)
                    .sorted(Comparator.comparing(DbeWorkspacePackInfo::id))
                    .toList();
        } catch (Exception ignored) {
            return List.of();
        }
    }

    private static DbeWorkspacePackInfo readContainer(LocalPackContainerRef ref) {
        try {
            // The pack is read inside a session callback, so the content, drafts and operations
            // roots come from the session, not from ref.
            return LocalPackAccess.INSTANCE.read(ref.getPackId(), (LocalPackSession session) -> readPack(
                    ref,
                    session.getPackRoot(),
                    session.getDraftsRoot(),
                    session.getOperationsRoot()
            ));
        } catch (Exception ignored) {
            return null;
        }
    }

    private static DbeWorkspacePackInfo readPack(LocalPackContainerRef ref, Path contentRoot, Path draftsRoot, Path operationsRoot) {
        JsonObject meta = readMeta(contentRoot.resolve("pack.json"));
        // The id falls back to the container's pack id and the name to the id, so a missing
        // pack.json still yields a usable title; the version falls back to 1.0.
        String id = text(meta, "id", ref.getPackId());
        String name = text(meta, "name", id);
        String version = text(meta, "version", "1.0");
        List<String> modules = moduleNames(contentRoot.resolve("files"));
        List<DbeWorkspaceSectionInfo> boards = boards(contentRoot, draftsRoot, operationsRoot, meta, modules);
        int draftCount = countChildren(draftsRoot);
        int operationCount = countChildren(operationsRoot);
        // The stored path is the container path from ref, not the content root read above.
        return new DbeWorkspacePackInfo(
                id,
                name,
                version,
                ref.getContainer(),
                modules,
                boards,
                draftCount,
                operationCount
        );
    }

    private static JsonObject readMeta(Path path) {
        if (!Files.isRegularFile(path)) {
            return new JsonObject();
        }
        try (Reader reader = Files.newBufferedReader(path)) {
            // A non-object root such as an array throws here and is caught, giving an empty
            // object.
            JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
            return object == null ? new JsonObject() : object;
        } catch (Exception ignored) {
            return new JsonObject();
        }
    }

    private static String text(JsonObject object, String key, String fallback) {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            return fallback;
        }
        try {
            // Accepts either a plain value or an object with a text member. Example:
            // {"name":{"text":"Guard"}} gives Guard, while {"name":["a"]} throws in
            // getAsJsonObject and returns the fallback.
            if (object.get(key).isJsonPrimitive()) {
                return object.get(key).getAsString();
            }
            JsonObject textObject = object.getAsJsonObject(key);
            if (!textObject.has("text")) {
                return fallback;
            }
            return textObject.get("text").getAsString();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static List<String> moduleNames(Path filesDir) {
        if (!Files.isDirectory(filesDir)) {
            return List.of();
        }
        try (Stream<Path> paths = Files.list(filesDir)) {
            // Only direct subdirectories of files count as modules, sorted ignoring case, so
            // folders Zeta and alpha come out as alpha, Zeta.
            return paths.filter(Files::isDirectory)
                    .map(path -> path.getFileName().toString())
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .toList();
        } catch (Exception ignored) {
            return List.of();
        }
    }

    private static List<DbeWorkspaceSectionInfo> boards(Path contentRoot, Path draftsRoot, Path operationsRoot, JsonObject meta, List<String> modules) {
        // LinkedHashMap keeps insertion order: the four defaults come first, then new ids from
        // pack.json in key order, then remaining modules. A default overridden in pack.json keeps
        // its original position.
        Map<String, BoardMeta> boardMeta = defaultBoards();
        if (meta.has("boards") && meta.get("boards").isJsonObject()) {
            JsonObject boards = meta.getAsJsonObject("boards");
            for (String id : boards.keySet()) {
                // A board entry that is not an object is treated as empty, so it keeps its
                // fallback name and enabled flag.
                JsonObject board = boards.get(id).isJsonObject() ? boards.getAsJsonObject(id) : new JsonObject();
                // Unknown ids start enabled and are named by displayName, which returns the id
                // itself for anything other than the four built-in boards.
                BoardMeta fallback = boardMeta.getOrDefault(id, new BoardMeta(displayName(id), true));
                String displayName = text(board, "displayName", fallback.displayName());
                boolean enabled = booleanValue(board, "enabled", fallback.enabled());
                boardMeta.put(id, new BoardMeta(displayName, enabled));
            }
        }
        for (String module : modules) {
            // putIfAbsent leaves boards that are already present untouched, including ones
            // disabled in pack.json.
            boardMeta.putIfAbsent(module, new BoardMeta(displayName(module), true));
        }
        return boardMeta.entrySet().stream()
                .map(entry -> board(contentRoot, draftsRoot, operationsRoot, entry.getKey(), entry.getValue()))
                .toList();
    }

    private static Map<String, BoardMeta> defaultBoards() {
        Map<String, BoardMeta> boards = new LinkedHashMap<>();
        boards.put("npc", new BoardMeta("NPC", true));
        boards.put("state_tree", new BoardMeta(DbeUiI18n.text("screen.dbe_npc.workspace.board.state_tree"), true));
        boards.put("animation_blueprint", new BoardMeta(DbeUiI18n.text("screen.dbe_npc.workspace.board.animation_blueprint"), true));
        boards.put("resources", new BoardMeta(DbeUiI18n.text("screen.dbe_npc.workspace.board.resources"), true));
        return boards;
    }

    private static DbeWorkspaceSectionInfo board(Path contentRoot, Path draftsRoot, Path operationsRoot, String id, BoardMeta meta) {
        return new DbeWorkspaceSectionInfo(
                id,
                meta.displayName(),
                meta.enabled(),
                countChildren(contentRoot.resolve("files").resolve(id)),
                countChildren(draftsRoot.resolve(id)),
                countChildren(operationsRoot.resolve(id))
        );
    }

    private static boolean booleanValue(JsonObject object, String key, boolean fallback) {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            return fallback;
        }
        try {
            // Values such as objects or arrays cannot be read as a boolean; they throw and fall
            // back.
            return object.get(key).getAsBoolean();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static String displayName(String id) {
        return switch (id) {
            case "npc" -> "NPC";
            case "state_tree" -> DbeUiI18n.text("screen.dbe_npc.workspace.board.state_tree");
            case "animation_blueprint" -> DbeUiI18n.text("screen.dbe_npc.workspace.board.animation_blueprint");
            case "resources" -> DbeUiI18n.text("screen.dbe_npc.workspace.board.resources");
            default -> id;
        };
    }

    private static int countChildren(Path root) {
        if (!Files.isDirectory(root)) {
            return 0;
        }
        // Counts every file and directory at any depth below root, excluding root itself and any
        // entry named .gitkeep, ignoring letter case. Example: root/a/x.json plus root/a/.gitkeep
        // gives 2 (a and x.json).
        try (Stream<Path> paths = Files.walk(root)) {
            return (int) paths
                    .filter(path -> !path.equals(root))
                    .filter(path -> !path.getFileName().toString().toLowerCase(Locale.ROOT).equals(".gitkeep"))
                    .count();
        } catch (Exception ignored) {
            return 0;
        }
    }

    private record BoardMeta(String displayName, boolean enabled) {
    }
}
