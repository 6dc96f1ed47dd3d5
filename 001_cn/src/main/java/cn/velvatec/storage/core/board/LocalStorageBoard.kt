package cn.velvatec.storage.core.board
