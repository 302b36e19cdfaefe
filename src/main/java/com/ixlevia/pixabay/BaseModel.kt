package com.ixlevia.pixabay

/**
 * Base class for models
 */
open class BaseModel
