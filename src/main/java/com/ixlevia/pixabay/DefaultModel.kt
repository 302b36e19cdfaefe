package com.ixlevia.pixabay

/**
 * Model without data
 */
class DefaultModel: BaseModel()
