/*
 * Gathers constant string keys under one shared prefix for stair runtime values such as entity
 * height, movement input, sensor, state and a mesh buffer offset.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

object StairGraphNodeKeys {
    // 楼梯专用图内部使用的运行时数据 key。
    const val ENTITY_Y = "spark.runtime.stair.entity_y"
    /**
     * Changing any value changes the lookup key itself, so every writer and reader must go through
     * these constants.
     */
    const val HORIZONTAL_SPEED = "spark.runtime.stair.horizontal_speed"
    const val ON_GROUND = "spark.runtime.stair.on_ground"
    const val INPUT_FORWARD = "spark.runtime.stair.input_forward"
    const val INPUT_LEFT = "spark.runtime.stair.input_left"
    const val ENTITY_VELOCITY = "spark.runtime.stair.entity_velocity"
    const val LOOK_DIRECTION = "spark.runtime.stair.look_direction"
    const val WANTS_MOVE = "spark.runtime.stair.wants_move"
    const val MOVE_DIR_WORLD = "spark.runtime.stair.move_dir_world"
    const val SENSOR = "spark.runtime.stair.sensor"
    const val STATE = "spark.runtime.stair.state"
    const val LAST_ENTITY_Y = "spark.runtime.stair.last_entity_y"
    const val MESH_BUFFER_ACTIVE = "spark.runtime.stair.mesh_buffer_active"
    const val MESH_BUFFER_OFFSET_Y = "spark.runtime.stair.mesh_buffer_offset_y"
}
