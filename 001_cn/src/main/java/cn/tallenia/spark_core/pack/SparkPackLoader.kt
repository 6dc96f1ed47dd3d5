/*
 * Keeps the state of both sides between loads: the collected modules, the ordered local and remote
 * package lists and the server's overlay package. A local reload runs module collection, the disk
 * scan, the graph read and the content read in that order, since each step reads what the one
 * before stored. Every content read ends by firing SparkPackReloadHooks, so listeners see the
 * modules' finished state.
 */
package cn.tallenia.spark_core.pack

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.event.SparkPackageReaderRegisterEvent
import cn.tallenia.spark_core.pack.graph.DependencyType
import cn.tallenia.spark_core.pack.graph.SparkPackage
import cn.tallenia.spark_core.pack.modules.ReadMode
import cn.tallenia.spark_core.pack.modules.SparkPackModule
import cn.tallenia.spark_core.pack.sync.SparkPackageReloadPayload
import java.nio.file.Files
import java.nio.file.Path
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.level.storage.LevelResource
import net.neoforged.fml.ModList
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import net.neoforged.neoforge.event.server.ServerStartingEvent
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.server.ServerLifecycleHooks
import org.slf4j.Logger

/**
 * Loads packages in two steps: [readPackageGraph] orders the packages of one side by their
 * dependencies, [readPackageContent] hands every module its folder of each package in that order.
 * The server loads its local packages when it starts and sends the synced part to each player
 * that logs in; a client loads what it received ([applyRemote]).
 */
object SparkPackLoader {
    /**
     * Shared with SparkPackResourceLoader, which logs through it.
     */
    @JvmField
    val LOGGER: Logger = SparkCore.logger("拓展包")

    /**
     * Id of the package built from the world's overlay folder; read last, its entries come after
     * those of every ordered local package.
     */
    val OVERLAY_PACK_ID: ResourceLocation = ResourceLocation.fromNamespaceAndPath("spark_core", "overlay")

    /**
     * The modules every mod's bus added to [SparkPackageReaderRegisterEvent] (spark_core's own through
     * [SparkPackModuleRegister]), collected again before each local reload; set from the first load on.
     */
    lateinit var modules: List<SparkPackModule>
        private set

    /**
     * Result of the last local graph read, dependencies first.
     */
    private var orderedLocal: List<SparkPackage> = emptyList()
    /**
     * Ordered form of remotePackages, set on the client by applyRemote.
     */
    private var orderedRemote: List<SparkPackage> = emptyList()
    /**
     * The packages as received from the server, before ordering.
     */
    private var remotePackages: List<SparkPackage> = emptyList()
    /**
     * Rebuilt on each server-side content read; null when there is no server or nothing to
     * overlay.
     */
    private var overlayPackage: SparkPackage? = null

    /**
     * What a local reload produced: the package ids in load order, without the overlay, and the
     * package list that is sent to clients.
     */
    data class LocalReloadResult(
        val loadedPackIds: List<ResourceLocation>,
        val remoteSnapshot: List<SparkPackage>,
    )

    fun register() {
        /**
         * Loads local packages when the server starts, with a missing hard dependency keeping its
         * package out.
         */
        NeoForge.EVENT_BUS.addListener(ServerStartingEvent::class.java) { reloadLocalPackages(true, "server_start") }
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent::class.java) { event ->
            val player = event.entity as? ServerPlayer ?: return@addListener
            // Only ServerPlayer logins get packages; each gets the state of the last local load,
            // overlay included and local-only module folders removed.
            PacketDistributor.sendToPlayer(player, SparkPackageReloadPayload(collectRemote()))
        }
    }

    private fun collectModules() {
        // One event object goes to every mod's bus, so all registrations land in the same list.
        val event = SparkPackageReaderRegisterEvent()
        // Mod containers without an event bus are skipped.
        ModList.get().forEachModContainer { _, container -> container.eventBus?.post(event) }
        // The first module registered under each id is kept and a later one with the same id is
        // dropped; registration order is kept.
        modules = event.modules.distinctBy { it.id }
        LOGGER.info("Package modules: {}", modules.joinToString { it.id })
    }

    fun reloadLocalPackages(validateDependencies: Boolean, reason: String): LocalReloadResult {
        LOGGER.info("Reloading local packages ({})", reason)
        // Modules are collected first so the content read below uses this reload's set.
        collectModules()
        SparkPackResourceLoader.reload()
        readPackageGraph(false, validateDependencies)
        readPackageContent(false)
        // Ids come from orderedLocal only, so the overlay package is not among them.
        return LocalReloadResult(orderedLocal.map { it.meta.id }, collectRemote())
    }

    /** Client side: the packages the server sent replace the remote set, then content is read again. */
    fun applyRemote(packages: List<SparkPackage>) {
        remotePackages = packages
        // Client graph reads validate dependencies by default, so a package missing a hard
        // dependency is left out.
        readPackageGraph(true)
        readPackageContent(true)
    }

    @JvmOverloads
    fun readPackageGraph(isClientSide: Boolean, validateDependencies: Boolean = true) {
        // The server side reads what the last disk scan found; the client reads what it received.
        val source = if (isClientSide) remotePackages else SparkPackResourceLoader.packages
        val ordered = orderPackages(source, validateDependencies)
        if (isClientSide) orderedRemote = ordered else orderedLocal = ordered
    }

    fun readPackageContent(isClientSide: Boolean) {
        // Covers a client content read that comes before any local reload has collected modules.
        if (!::modules.isInitialized) collectModules()
        // The overlay is rebuilt only on the server side; client reads leave it as it was.
        if (!isClientSide) overlayPackage = collectOverlay()
        for (module in modules) {
            // Server reads give every module the local packages plus the overlay; on the client,
            // local-only modules read the local list (empty if none was ordered) and the rest read
            // the server's packages.
            val packages = when {
                !isClientSide -> orderedLocal + listOfNotNull(overlayPackage)
                module.mode == ReadMode.LOCAL_ONLY -> orderedLocal
                else -> orderedRemote
            }
            // A failing onStart is logged, reading goes on, and onFinish is still called.
            runCatching { module.onStart(isClientSide) }.onFailure { LOGGER.error("Module {} failed to start", module.id, it) }
            for (pack in packages) {
                pack.entries[module.id].orEmpty().forEach { (path, content) ->
                    val segments = path.split('/').filter { it.isNotEmpty() }
                    // Splitting "a/b/x.json" gives folders [a, b] and file name "x.json"; empty
                    // parts from doubled or edge slashes are dropped, and a path with no parts
                    // left is skipped.
                    if (segments.isEmpty()) return@forEach
                    // One file failing is logged with its package and path, and the remaining
                    // files are still read.
                    runCatching { module.read(segments.dropLast(1), segments.last(), content, pack, isClientSide) }
                        .onFailure { LOGGER.warn("Module {} failed to read {}/{}: {}", module.id, pack.meta.id, path, it.message) }
                }
            }
            runCatching { module.onFinish(isClientSide) }.onFailure { LOGGER.error("Module {} failed to finish", module.id, it) }
        }
        // Runs once per content read, after every module has finished.
        SparkPackReloadHooks.fire(isClientSide)
    }

    /** The synced modules' entries of the local packages and the overlay, as sent to clients. */
    fun collectRemote(): List<SparkPackage> {
        // Before modules are collected nothing is known to be local-only, so no folder is removed.
        val localOnly = if (::modules.isInitialized) modules.filter { it.mode == ReadMode.LOCAL_ONLY }.map { it.id }.toSet() else emptySet()
        // With a local-only module "sound", for example, each package copy loses its "sound"
        // folder and keeps its meta and other folders.
        return (orderedLocal + listOfNotNull(overlayPackage)).map { pack -> pack.copy(entries = pack.entries - localOnly) }
    }

    private fun collectOverlay(): SparkPackage? {
        // No running server means no overlay.
        val server = ServerLifecycleHooks.getCurrentServer() ?: return null
        val levelRoot = server.getWorldPath(LevelResource.ROOT)
        // A non-blank spark.overlay.root property takes the place of the world's spark_core
        // folder.
        val overlayRoot = System.getProperty("spark.overlay.root")?.takeIf { it.isNotBlank() }?.let { Path.of(it) }
            ?: levelRoot.resolve("spark_core")
        val context = SparkPackModule.OverlayCollectContext(overlayRoot, levelRoot, false)
        // Each module gathers its own overlay files; a module that fails counts as having none,
        // and modules with no files are left out.
        val entries = modules.associate { module ->
            module.id to runCatching { module.collectOverlayEntries(context) }
                .onFailure { LOGGER.warn("Module {} failed to collect overlay entries: {}", module.id, it.message) }
                .getOrDefault(emptyMap())
        }.filterValues { it.isNotEmpty() }
        // An overlay folder that exists but yields nothing still makes an empty overlay package;
        // null comes only from no entries and no folder.
        if (entries.isEmpty() && !Files.isDirectory(overlayRoot)) return null
        // Meta defaults apply here: version "0" and no dependencies.
        return SparkPackage(SparkPackage.Meta(OVERLAY_PACK_ID), entries)
    }

    /**
     * Dependencies (hard, soft and override) come before the packages naming them. A package that
     * conflicts with an enabled package, or (when validating) misses a hard dependency, is left
     * out; a dependency cycle is broken where the walk meets it again.
     */
    internal fun orderPackages(packages: List<SparkPackage>, validateDependencies: Boolean): List<SparkPackage> {
        // Insertion order follows the input list, which sets the walk order below.
        val byId = linkedMapOf<ResourceLocation, SparkPackage>()
        // The first package with an id is kept; later ones with the same id are logged and
        // skipped.
        packages.forEach { pack ->
            if (byId.putIfAbsent(pack.meta.id, pack) != null) LOGGER.warn("Duplicate package id {} ignored", pack.meta.id)
        }
        val enabled = byId.values.filter { pack ->
            pack.meta.dependencies.all { (dependency, type) ->
                when {
                    // Conflicts are checked against every distinct package found, including ones
                    // this filter leaves out.
                    type == DependencyType.CONFLICT && dependency in byId -> {
                        LOGGER.error("Package {} conflicts with {} and is not loaded", pack.meta.id, dependency)
                        false
                    }
                    // Without validation the missing dependency is only logged and the package
                    // stays.
                    type == DependencyType.HARD && dependency !in byId -> {
                        LOGGER.error("Package {} misses hard dependency {}", pack.meta.id, dependency)
                        !validateDependencies
                    }
                    else -> true
                }
            }
        }.associateBy { it.meta.id }
        // Filled in post-order, so each package is added after the dependencies its walk reaches.
        val ordered = linkedMapOf<ResourceLocation, SparkPackage>()
        // Ids on the current walk path; meeting one of them again means a cycle.
        val visiting = hashSetOf<ResourceLocation>()
        fun visit(pack: SparkPackage) {
            // Example: A depends on B and B on A; visiting A enters B, B's step back to A stops
            // here, so B is placed, then A, giving [B, A].
            if (pack.meta.id in ordered || !visiting.add(pack.meta.id)) return
            // Conflict entries are not edges, and dependencies that are not enabled are skipped.
            pack.meta.dependencies
                .filter { it.value != DependencyType.CONFLICT }
                .keys.mapNotNull(enabled::get).forEach(::visit)
            visiting.remove(pack.meta.id)
            ordered[pack.meta.id] = pack
        }
        // Packages not linked to each other keep their order from the input list.
        enabled.values.forEach(::visit)
        return ordered.values.toList()
    }
}
