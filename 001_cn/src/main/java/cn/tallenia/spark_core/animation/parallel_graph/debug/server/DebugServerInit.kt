/*
 * Sets up the debug tooling at mod start. It registers the variable providers and gathers gameplay
 * tags on every side. Then, on the client only and only when a system property or environment
 * variable enables it, it checks that the Netty HTTP classes can be found, creates a
 * NettyDebugServer, records it in DebugServerRegistry and starts it. Ports come from the system
 * property first, the environment variable second, then a default, and startup steps to higher
 * ports when binding fails.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import cn.tallenia.spark_core.animation.parallel_graph.binding.ParameterBinding
import cn.tallenia.spark_core.animation.parallel_graph.variable.JSScriptProvider
import cn.tallenia.spark_core.animation.parallel_graph.variable.KotlinAnnotationProvider
import cn.tallenia.spark_core.animation.parallel_graph.variable.LuaScriptProvider
import cn.tallenia.spark_core.animation.parallel_graph.variable.PropertyRegistry
import cn.tallenia.spark_core.animation.parallel_graph.variable.ResourcePackProvider
import cn.tallenia.spark_core.animation.parallel_graph.variable.dictionary.GameplayTagDictionary
import cn.tallenia.spark_core.gas.presets.JumpAbility
import net.neoforged.bus.api.IEventBus
import net.neoforged.fml.loading.FMLEnvironment
import org.slf4j.LoggerFactory
import java.net.BindException

/**
 * 调试服务器初始化器
 *
 * 启动 HTTP 调试服务器（默认端口 9090）。
 *
 * 本类在运行时检查 Netty 相关类的存在性，
 * 若不可用则跳过调试服务器注册（服务器不会启动）。
 *
 * 控制方式：
 * - 系统属性: -Dspark_core.debug.server=true
 * - 环境变量: SPARK_CORE_DEBUG_SERVER=true
 * - 端口: -Dspark_core.debug.port=9090 或 SPARK_CORE_DEBUG_PORT=9090
 */
object DebugServerInit {

    private val logger = LoggerFactory.getLogger(DebugServerInit::class.java)

    /**
     * Either source turns the server on. getBoolean accepts "true" in any case, and a missing
     * environment variable compares as not equal, so it counts as off.
     */
    private fun serverEnabled(): Boolean =
        java.lang.Boolean.getBoolean("spark_core.debug.server") ||
            System.getenv("SPARK_CORE_DEBUG_SERVER").equals("true", ignoreCase = true)

    /**
     * The system property wins over the environment variable. A value that is not an integer or
     * lies outside 1..65535 is ignored and the next source is tried, so
     * -Dspark_core.debug.port=70000 with no environment variable gives 9090.
     */
    private fun resolvePort(): Int {
        val sysProp = System.getProperty("spark_core.debug.port")
        if (sysProp != null) {
            val port = sysProp.toIntOrNull()
            if (port != null && port in 1..65535) return port
        }
        val envVar = System.getenv("SPARK_CORE_DEBUG_PORT")
        if (envVar != null) {
            val port = envVar.toIntOrNull()
            if (port != null && port in 1..65535) return port
        }
        return 9090
    }

    /** 解析 WebSocket 端口，未配置时比 HTTP 端口大 1 */
    private fun resolveWsPort(basePort: Int): Int {
        // A configured WS port is returned unchanged for every HTTP port tried. Only the
        // unconfigured default follows the HTTP port: HTTP 9092 gives WS 9093.
        val sysProp = System.getProperty("spark_core.debug.ws_port")
        if (sysProp != null) {
            val port = sysProp.toIntOrNull()
            if (port != null && port in 1..65535) return port
        }
        val envVar = System.getenv("SPARK_CORE_DEBUG_WS_PORT")
        if (envVar != null) {
            val port = envVar.toIntOrNull()
            if (port != null && port in 1..65535) return port
        }
        return basePort + 1
    }

    /**
     * 当目标端口已被占用时，自动尝试后续端口（最多尝试 10 个）。
     * 只重试端口绑定冲突，其他错误立即放弃。
     */
    private fun startWithFallback(server: DebugServerAdapter): Boolean {
        val baseHttp = resolvePort()
        val maxAttempts = 10
        // Offsets run from 0 through maxAttempts inclusive, so with base 9090 the HTTP ports tried
        // are 9090 to 9100.
        for (offset in 0..maxAttempts) {
            val httpPort = baseHttp + offset
            val wsPort = resolveWsPort(httpPort)
            try {
                server.start(DebugServerConfig(port = httpPort, wsPort = wsPort))
                // If start returns without throwing but the server is not running, nothing is
                // logged and the loop moves on to the next port.
                if (server.isRunning) {
                    logger.info("调试服务器已启动，HTTP 端口: {}，WS 端口: {}", httpPort, wsPort)
                    return true
                }
            } catch (e: BindException) {
                logger.warn("端口 {} 或 {} 已被占用，尝试下一个端口", httpPort, wsPort)
                continue
            } catch (e: Exception) {
                logger.error("启动调试服务器失败（HTTP {} / WS {}）", httpPort, wsPort, e)
                return false
            }
        }
        logger.error("调试服务器启动失败：端口 {}~{} 均不可用", baseHttp, baseHttp + maxAttempts)
        return false
    }

    /**
     * 检查 Netty HTTP 运行库是否可用。
     */
    private fun isNettyAvailable(): Boolean {
        return try {
            val cl = DebugServerInit::class.java.classLoader
            // Loading with initialize=false only checks that this class loader can find the
            // classes, without running their static initializers.
            Class.forName("io.netty.bootstrap.ServerBootstrap", false, cl)
            Class.forName("io.netty.handler.codec.http.HttpServerCodec", false, cl)
            true
        } catch (e: ClassNotFoundException) {
            logger.debug("找不到 Netty 类: {}", e.message)
            false
        } catch (e: Throwable) {
            logger.debug("检查 Netty 时发生错误: {}", e.toString())
            false
        }
    }

    /**
     * 在 Mod 初始化时注册变量提供者，并在客户端启用调试时注册并启动调试服务器。
     */
    fun register(modEventBus: IEventBus) {
        // 注册变量提供者到 PropertyRegistry（annotation + resource + script）
        PropertyRegistry.registerProvider(KotlinAnnotationProvider.forClasses(
            "sparkcore:annotation",
            ParameterBinding::class
        ))
        PropertyRegistry.registerProvider(ResourcePackProvider)
        PropertyRegistry.registerProvider(LuaScriptProvider)
        PropertyRegistry.registerProvider(JSScriptProvider)
        logger.debug("已注册变量提供者到 PropertyRegistry（annotation/resource/script）")

        // 扫描内置技能类的 Gameplay Tag
        GameplayTagDictionary.collectFromStatics(JumpAbility::class.java)

        // The providers and tags above are registered on every side; only the server part below is
        // limited to the client.
        if (!FMLEnvironment.dist.isClient) {
            logger.debug("调试服务器仅在客户端运行，跳过注册")
            return
        }

        if (!serverEnabled()) {
            logger.debug("调试服务器未启用")
            return
        }

        try {
            // 检查 Netty 运行库是否可用，不可用时仅提示不启动服务
            if (!isNettyAvailable()) {
                logger.warn("Netty HTTP 运行库未找到，调试服务器将不会启动（缺少 netty-codec-http）")
                return
            }

            val server = NettyDebugServer()
            // The server is put in the registry before it is started, so it stays registered even
            // when no port can be bound. A second registration makes the registry throw
            // IllegalStateException, which the Exception handler below logs.
            DebugServerRegistry.register(server)

            if (!server.isRunning) {
                // The Boolean result is not used, and the registered message below is logged
                // whether or not start succeeded.
                startWithFallback(server)
            }

            logger.info("调试服务器已注册: NettyDebugServer")
        } catch (e: Exception) {
            logger.error("注册调试服务器失败", e)
        } catch (e: LinkageError) {
            logger.error("调试服务器依赖加载失败，已跳过注册", e)
        }
    }
}
