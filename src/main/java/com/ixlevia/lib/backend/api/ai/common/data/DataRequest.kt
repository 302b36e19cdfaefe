/*
 * Declares DataRequest as a class with no properties, constructor parameters or methods.
 */
package com.ixlevia.lib.backend.api.ai.common.data

class DataRequest
