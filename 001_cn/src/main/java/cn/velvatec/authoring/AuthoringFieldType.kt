package cn.velvatec.authoring

/**
 * Kind of value an authored field holds, which decides its editor and how its value is coerced.
 */
enum class AuthoringFieldType {
    STRING,
    INT,
    FLOAT,
    BOOLEAN,
    /**
     * An ENUM field takes its choices from the schema's options.
     */
    ENUM,
    VEC3,
    BONE,
    SOCKET,
    GAMEPLAY_TAG,
}
