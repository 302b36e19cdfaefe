/*
 * Marker interface with no members, implemented by BinaryArtifact and DataArtifact.
 */
package com.ixlevia.lib.backend.api.ai.common.data

interface Artifact
