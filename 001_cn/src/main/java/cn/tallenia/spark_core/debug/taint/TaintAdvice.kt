package cn.tallenia.spark_core.debug.taint

import net.bytebuddy.asm.Advice

/**
 * ByteBuddy 方法通知。
 *
 * 在方法退出时记录一次调用（目标、类名、方法名与参数），
 * 返回值和抛出的异常不做记录。
 */
object TaintAdvice {

    /**
     * Runs after both normal returns and throws, and suppress swallows any exception raised while
     * recording, so the woven method's own result or exception is left unchanged.
     */
    @Advice.OnMethodExit(onThrowable = Throwable::class, suppress = Throwable::class)
    @JvmStatic
    fun onExit(
        @Advice.This(optional = true) target: Any?,
        @Advice.AllArguments args: Array<Any?>,
        @Advice.Origin("#t") className: String,
        @Advice.Origin("#m") methodName: String,
    ) {
        // The return value and the method are always passed as null.
        TaintAgent.recordInvocation(
            target = target,
            className = className,
            methodName = methodName,
            returnValue = null,
            args = args,
            method = null,
        )
    }
}
