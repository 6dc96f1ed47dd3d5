package cn.tallenia.spark_core.entry_builder.common

import cn.tallenia.spark_core.entry_builder.CommonRegisterBuilder

/** Builds an item entry: its id and the factory creating the item. */
class ItemBuilder : CommonRegisterBuilder()
