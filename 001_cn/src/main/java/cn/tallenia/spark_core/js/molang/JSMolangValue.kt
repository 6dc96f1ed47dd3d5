/*
 * Wraps script source text that ScriptRuntime evaluates against an AnimInstance. Its codecs read
 * it from data as either a string or a number and send it over the network as UTF-8 bytes.
 */
package cn.tallenia.spark_core.js.molang

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.js.executor.IScriptResult
import cn.tallenia.spark_core.js.runtime.ScriptRuntime
import com.mojang.datafixers.util.Either
import com.mojang.serialization.Codec
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec

@JvmInline
value class JSMolangValue(val value: String) {

    fun eval(anim: AnimInstance): IScriptResult {
        return ScriptRuntime.evalAnimScript(value, anim)
    }

    companion object {
        /**
         * Decoding stores a float such as 1.5 as the text "1.5". Encoding writes any text that
         * parses as a float back as a number, so the string "2" is saved as 2.0 and reloads as
         * "2.0".
         */
        val CODEC: Codec<JSMolangValue> = Codec.either(Codec.STRING, Codec.FLOAT)
            .xmap(
                { either ->
                    either.map(
                        { str -> JSMolangValue(str) },
                        { float -> JSMolangValue(float.toString()) }
                    )
                },
                { value ->
                    // 尝试作为float，失败则作为string
                    value.value.toFloatOrNull()?.let { Either.right(it) }
                        ?: Either.left(value.value)
                }
            )

        val STREAM_CODEC: StreamCodec<ByteBuf, JSMolangValue> = ByteBufCodecs.BYTE_ARRAY
            .map(
                { bytes -> JSMolangValue(bytes.toString(Charsets.UTF_8)) },
                { value -> value.value.toByteArray(Charsets.UTF_8) }
            )
    }
}
