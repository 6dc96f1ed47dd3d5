/*
 * Implements the notification board of one pack. scan finds items by walking the official tree for
 * notification.json files, and files maps each item to two file sets, the asset and its graph, in
 * the same item folder. Both sets share one operation file and the board's journal.
 */
package cn.velvatec.storage.pack

import cn.velvatec.storage.core.base.LocalStorageBoard
import cn.velvatec.storage.core.base.LocalStorageFileSet
import cn.velvatec.storage.core.base.LocalStorageFiles
import cn.velvatec.storage.core.base.LocalStorageRef
import cn.velvatec.storage.core.board.LocalBoardStorageAdapter
import java.nio.file.Files

class LocalPackNotificationAdapter(packId: String = "default") : LocalBoardStorageAdapter {
	override val board: LocalStorageBoard = LocalStorageBoard.NOTIFICATION
	override val rollbackMultiFileChanges: Boolean = true
	/**
	 * The pack id is sanitized once at construction. The result is reused for every path and
	 * label.
	 */
	private val safePackId = cn.velvatec.storage.pack.LocalPackRoots.safePackId(packId)

	override fun scan(): List<LocalStorageRef> {
		val root = LocalPackLayout.officialRoot(safePackId, board)
		if (!Files.isDirectory(root)) return emptyList()
		// use closes the directory stream from Files.walk. The id is the item folder's path
		// relative to the root, with forward slashes, and the list is sorted by id so scans return
		// a stable order.
		return Files.walk(root).use { stream ->
			stream
				.filter(Files::isRegularFile)
				.filter { it.fileName.toString() == ASSET_FILE }
				.map { file ->
					LocalStorageRef(board, root.relativize(file.parent).toString().replace('\\', '/'), ASSET_FILE)
				}
				.toList()
				.sortedBy { it.id }
		}
	}

	/**
	 * Only refs from this board whose slot is notification.json are accepted. graph.json is never
	 * addressed by its own ref and always travels with its asset.
	 */
	override fun files(ref: LocalStorageRef): LocalStorageFiles {
		require(ref.board == board) { "Notification library storage board mismatch." }
		require(ref.slot == ASSET_FILE) { "Notification library storage slot mismatch." }
		val itemId = LocalPackLayout.safeRelativePath(ref.id)
		val officialDirectory = LocalPackLayout.officialRoot(safePackId, board).resolve(itemId).normalize()
		val draftDirectory = LocalPackLayout.draftRoot(safePackId, board).resolve(itemId).normalize()
		val operationsRoot = LocalPackLayout.operationsRoot(safePackId, board)
		return LocalStorageFiles(
			fileSets = listOf(
				LocalStorageFileSet(
					name = ASSET_SET,
					official = officialDirectory.resolve(ASSET_FILE),
					draft = draftDirectory.resolve(ASSET_FILE)
				),
				LocalStorageFileSet(
					name = GRAPH_SET,
					official = officialDirectory.resolve(GRAPH_FILE),
					draft = draftDirectory.resolve(GRAPH_FILE)
				)
			),
			operationDraft = operationsRoot.resolve(itemId).resolve("$ASSET_FILE.operation.properties").normalize(),
			journal = operationsRoot.resolve("operations.jsonl").normalize(),
			label = "$safePackId:${board.name}:$itemId"
		)
	}

	companion object {
		const val ASSET_SET = "asset"
		const val GRAPH_SET = "graph"
		const val ASSET_FILE = "notification.json"
		const val GRAPH_FILE = "graph.json"
	}
}
