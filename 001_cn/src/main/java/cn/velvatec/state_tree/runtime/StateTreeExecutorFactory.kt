package cn.velvatec.state_tree.runtime

import cn.velvatec.state_tree.evaluator.DefaultStateTreeEvaluator
import cn.velvatec.state_tree.model.SCXML
import net.minecraft.world.entity.Entity
import org.apache.commons.scxml2.SCXMLExecutor

/** Builds the executor of one state tree on one entity; actions and scripts find these names in its root context. */
object StateTreeExecutorFactory {
    fun createExecutor(entity: Entity, scxml: SCXML): SCXMLExecutor {
        val evaluator = DefaultStateTreeEvaluator(entity, entity.level())
        val executor = SCXMLExecutor(evaluator)
        executor.stateMachine = scxml.model
        // A context without a parent, so these names sit at the outermost scope of the executor.
        val root = evaluator.newContext(null)
        root.setLocal("entity", entity)
        root.setLocal("executor", executor)
        root.setLocal("definition", scxml)
        // Stored as text rather than as the id object.
        root.setLocal("stateTreeId", scxml.id.toString())
        executor.rootContext = root
        return executor
    }
}
