/*
 * Builds protobuf bytes by hand for a web-config response holding two copies of one placement
 * group. It then parses them with the generated message class and checks the fields and a
 * byte-exact re-encoding.
 */
package com.zalnenor.proto

import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** The ad-verification messages read and write the protobuf wire format of their fields. */
class VerificationProtoTest {

    /**
     * Writes one length-delimited field. The tag is (number shl 3) or 2, so field 3 gives 0x1A.
     * The length takes a single byte, which holds only for values under 128 bytes.
     */
    private fun ByteArrayOutputStream.field(number: Int, value: ByteArray) = apply {
        write(number shl 3 or 2)
        write(value.size)
        write(value)
    }

    @Test
    fun webConfigResponseRoundTrip() {
        val group = ByteArrayOutputStream()
            .field(1, "g1".toByteArray())
            .field(2, "Home".toByteArray())
            .field(3, "p1".toByteArray())
            .field(3, "p2".toByteArray())
            .toByteArray()
        val bytes = ByteArrayOutputStream().field(1, group).field(1, group).toByteArray()

        val response = `Configs$GetWebConfigResponse`.parseFrom(bytes)

        assertEquals(2, response.placementGroupsCount)
        val first = response.getPlacementGroups(0)
        assertEquals("g1", first.id)
        assertEquals("Home", first.name)
        assertEquals(listOf("p1", "p2"), first.placementIdsList)
        assertArrayEquals(bytes, response.toByteArray())
    }
}
