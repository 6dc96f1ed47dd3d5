/*
 * Builds a fixed list of property descriptors by reading BindableVar annotations reflectively from
 * a given set of classes. The scan runs once, on the first call to getPropertyList. It walks each
 * class and then its companion object. Within each, it checks Kotlin member properties, declared
 * functions and Java fields, in that order. Each annotation found becomes one descriptor marked
 * STATIC. This provider never supplies values, because get returns null for every name.
 */
package cn.tallenia.spark_core.animation.parallel_graph.variable

import kotlin.reflect.KClass
import kotlin.reflect.full.companionObject
import kotlin.reflect.full.declaredFunctions
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.full.findAnnotation

/**
 * 基于 [BindableVar] 注解的 Kotlin 属性提供者。
 *
 * 通过反射扫描指定类中带注解的属性、函数和 Java 字段，自动注册为 PropertyDescriptor。
 *
 * 使用方式：
 * ```
 * KotlinAnnotationProvider.forClasses("player", PlayerAnimatable::class)
 * ```
 */
class KotlinAnnotationProvider(
    override val providerId: String,
    private val targetClasses: List<KClass<*>>
) : PropertyProvider {

    /**
     * Lazy, so reflection runs only on first access and later calls return the same list instance.
     */
    private val descriptors: List<PropertyDescriptor> by lazy {
        scanAnnotations()
    }

    /**
     * This provider only contributes descriptors, so a lookup by name yields null whatever the
     * context.
     */
    override fun get(name: String, context: Any?): Any? = null

    override fun getPropertyList(): List<PropertyDescriptor> = descriptors

    private fun scanAnnotations(): List<PropertyDescriptor> {
        val result = mutableListOf<PropertyDescriptor>()
        for (klass in targetClasses) {
            // Class members are added before companion members, and nothing removes duplicates, so
            // the same path can appear more than once in the result.
            scanClass(klass, result)
            // 扫描 Companion Object
            klass.companionObject?.let { companion ->
                scanClass(companion, result)
            }
        }
        return result
    }

    /**
     * The three try blocks are independent. An exception while reading one member kind drops only
     * the rest of that kind. Descriptors already added, including those from earlier in the same
     * loop, stay in the list.
     */
    private fun scanClass(klass: KClass<*>, result: MutableList<PropertyDescriptor>) {
        // 每一类成员单独扫描，反射失败时静默跳过该类成员
        try {
            // 扫描属性
            for (prop in klass.declaredMemberProperties) {
                val annotation = prop.findAnnotation<BindableVar>()
                if (annotation != null) {
                    result.add(annotationToDescriptor(annotation))
                }
            }
        } catch (_: Exception) {
        }
        try {
            // 扫描函数
            for (func in klass.declaredFunctions) {
                val annotation = func.findAnnotation<BindableVar>()
                if (annotation != null) {
                    result.add(annotationToDescriptor(annotation))
                }
            }
        } catch (_: Exception) {
        }
        try {
            // 扫描 Java 字段
            for (field in klass.java.declaredFields) {
                // Fields are read through plain Java reflection, which sees the annotation only
                // when it is retained at runtime on the field itself.
                val annotation = field.getAnnotation(BindableVar::class.java)
                if (annotation != null) {
                    result.add(annotationToDescriptor(annotation))
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Copies the annotation values one to one, including each template slot. The source is always
     * set to STATIC, whatever the annotation says.
     */
    private fun annotationToDescriptor(annotation: BindableVar): PropertyDescriptor {
        val slots = annotation.templateSlots.map { slotDef ->
            TemplateSlot(
                name = slotDef.name,
                dictionaryType = slotDef.dictionaryType,
                slotType = slotDef.slotType
            )
        }
        return PropertyDescriptor(
            path = annotation.path,
            type = annotation.type,
            scope = annotation.scope,
            access = annotation.access,
            source = VarSource.STATIC,
            group = annotation.group,
            description = annotation.description,
            templateSlots = slots
        )
    }

    companion object {
        /**
         * 为指定类创建注解提供者。
         */
        fun forClasses(providerId: String, vararg classes: KClass<*>): KotlinAnnotationProvider {
            // The vararg array is copied to a list; calling with no classes gives a provider whose
            // descriptor list is empty.
            return KotlinAnnotationProvider(providerId, classes.toList())
        }
    }
}
