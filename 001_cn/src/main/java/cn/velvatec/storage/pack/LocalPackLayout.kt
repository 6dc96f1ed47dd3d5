/*
 * Maps a pack id and a board to absolute, normalized directories for official files, drafts and
 * operation records, and builds LocalStorageFiles bundles inside them. Item ids and file names
 * pass through safeRelativePath and safeFileName before being resolved, and each resulting path is
 * then checked with startsWith against its base. ensurePackDirectories creates the folder tree.
 * files serves the editable boards, and reactionTableFiles serves reaction tables, which live in a
 * reaction_tables folder under the others board.
 */
package cn.velvatec.storage.pack

import cn.velvatec.storage.core.base.LocalStorageBoard
import cn.velvatec.storage.core.base.LocalStorageFiles
import java.nio.file.Files
import java.nio.file.Path

object LocalPackLayout {
	const val FILES_DIR = "files"
	const val DRAFTS_DIR = "drafts"
	const val OPERATIONS_DIR = "operations"
	const val REACTION_TABLES_DIR = "reaction_tables"

	/**
	 * The when is an expression over the enum with no else branch, so a new LocalStorageBoard
	 * value will not compile until it is given a folder name here.
	 */
	fun boardDirectory(board: LocalStorageBoard): String = when (board) {
		LocalStorageBoard.NPC -> "npc"
		LocalStorageBoard.STATE_TREE -> "state_tree"
		LocalStorageBoard.ANIMATION_GRAPH -> "animation_blueprint"
		LocalStorageBoard.ACTION -> "actions"
		LocalStorageBoard.NOTIFICATION -> "notifications"
		LocalStorageBoard.TAG -> "tags"
		LocalStorageBoard.INPUT_MAPPING -> "input_mapping"
		LocalStorageBoard.RESOURCE -> "resources"
		LocalStorageBoard.OTHERS -> "others"
	}

	fun officialRoot(packId: String, board: LocalStorageBoard): Path =
		packRoot(packId).resolve(FILES_DIR).resolve(boardDirectory(board)).toAbsolutePath().normalize()

	fun draftRoot(packId: String, board: LocalStorageBoard): Path =
		LocalPackAccess.draftsRoot(packId).resolve(boardDirectory(board)).toAbsolutePath().normalize()

	fun operationsRoot(packId: String, board: LocalStorageBoard): Path =
		LocalPackAccess.operationsRoot(packId).resolve(boardDirectory(board)).toAbsolutePath().normalize()

	/**
	 * Creates official, draft and operations folders for each board. createDirectories does not
	 * fail on folders that already exist, so calling this again is harmless.
	 */
	fun ensurePackDirectories(packId: String = "default") {
		LocalStorageBoard.values().forEach { board ->
			Files.createDirectories(officialRoot(packId, board))
			if (board == LocalStorageBoard.OTHERS) {
				// The others board is read-only; only reaction tables get draft and operation folders.
				Files.createDirectories(officialRoot(packId, board).resolve("particles"))
				Files.createDirectories(officialRoot(packId, board).resolve("sounds"))
				Files.createDirectories(officialRoot(packId, board).resolve(REACTION_TABLES_DIR))
				Files.createDirectories(draftRoot(packId, board).resolve(REACTION_TABLES_DIR))
				Files.createDirectories(operationsRoot(packId, board).resolve(REACTION_TABLES_DIR))
			} else {
				Files.createDirectories(draftRoot(packId, board))
				Files.createDirectories(operationsRoot(packId, board))
			}
		}
	}

	fun files(
		packId: String = "default",
		board: LocalStorageBoard,
		itemId: String,
		fileName: String = "main"
	): LocalStorageFiles {
		// Callers that need the others board must use reactionTableFiles instead.
		require(board != LocalStorageBoard.OTHERS) { "The others board is read-only." }
		LocalPackRoots.ensurePack(packId)
		val relativeItem = safeRelativePath(itemId)
		val safeFileName = safeFileName(fileName)
		// For itemId "npc\\guard" and fileName "main", this resolves to
		// <pack>/files/npc/npc/guard/main.
		val official = officialRoot(packId, board).resolve(relativeItem).resolve(safeFileName).normalize()
		val draft = draftRoot(packId, board).resolve(relativeItem).resolve(safeFileName).normalize()
		val operation = operationsRoot(packId, board).resolve(relativeItem).resolve("$safeFileName.operation.properties").normalize()
		// Every item on a board shares one operations.jsonl at the board's operations root, while
		// each item has its own operation file.
		val journal = operationsRoot(packId, board).resolve("operations.jsonl").normalize()
		// Both sides are absolute and normalized, so startsWith compares whole path segments. This
		// stays a second guard after the "." and ".." checks in the sanitizers.
		require(official.startsWith(officialRoot(packId, board))) { "Official file escapes board root." }
		require(draft.startsWith(draftRoot(packId, board))) { "Draft file escapes board root." }
		require(operation.startsWith(operationsRoot(packId, board))) { "Operation file escapes board root." }
		require(journal.startsWith(operationsRoot(packId, board))) { "Journal file escapes board root." }
		return LocalStorageFiles(
			official = official,
			draft = draft,
			operationDraft = operation,
			journal = journal,
			label = "${cn.velvatec.storage.pack.LocalPackRoots.safePackId(packId)}:${board.name}:$relativeItem:$safeFileName"
		)
	}

	fun reactionTableFiles(
		packId: String = "default",
		tableId: String,
		fileName: String = "table.json"
	): LocalStorageFiles {
		LocalPackRoots.ensurePack(packId)
		val relativeItem = safeRelativePath(tableId)
		val safeFileName = safeFileName(fileName)
		val officialBase = officialRoot(packId, LocalStorageBoard.OTHERS).resolve(REACTION_TABLES_DIR)
		val draftBase = draftRoot(packId, LocalStorageBoard.OTHERS).resolve(REACTION_TABLES_DIR)
		val operationsBase = operationsRoot(packId, LocalStorageBoard.OTHERS).resolve(REACTION_TABLES_DIR)
		val official = officialBase.resolve(relativeItem).resolve(safeFileName).normalize()
		val draft = draftBase.resolve(relativeItem).resolve(safeFileName).normalize()
		val operation = operationsBase.resolve(relativeItem).resolve("$safeFileName.operation.properties").normalize()
		// This journal is separate from the board-level one, because it sits inside the
		// reaction_tables operations folder.
		val journal = operationsBase.resolve("operations.jsonl").normalize()
		require(official.startsWith(officialBase)) { "Reaction table file escapes its official root." }
		require(draft.startsWith(draftBase)) { "Reaction table file escapes its draft root." }
		require(operation.startsWith(operationsBase)) { "Reaction table operation escapes its root." }
		return LocalStorageFiles(
			official = official,
			draft = draft,
			operationDraft = operation,
			journal = journal,
			label = "${cn.velvatec.storage.pack.LocalPackRoots.safePackId(packId)}:REACTION_TABLE:$relativeItem:$safeFileName"
		)
	}

	/**
	 * For example, "\\npc\\ guard //x/" becomes "/npc/ guard //x/", is trimmed to "npc/ guard
	 * //x", and splits into npc, guard, an empty segment and x. Segments are trimmed and blanks
	 * are dropped, so the result is "npc/guard/x".
	 */
	internal fun safeRelativePath(raw: String): String {
		val segments = raw.replace('\\', '/').trim('/')
			.split('/')
			.map { it.trim() }
			.filter { it.isNotBlank() }
		// Blank, slash-only or whitespace-only ids throw IllegalArgumentException.
		require(segments.isNotEmpty()) { "Local pack item id is blank." }
		require(segments.none { it == "." || it == ".." }) { "Local pack item id escapes root." }
		return segments.joinToString("/")
	}

	internal fun safeFileName(raw: String): String {
		// Only the last segment is kept: "dir/table.json" gives "table.json", and a blank result
		// falls back to "main".
		val clean = raw.replace('\\', '/').trim('/').split('/').lastOrNull()?.trim().orEmpty().ifBlank { "main" }
		require(clean != "." && clean != "..") { "Local pack file name escapes root." }
		return clean
	}

	private fun packRoot(packId: String): Path = cn.velvatec.storage.pack.LocalPackRoots.packRoot(packId)

}
