package com.ixlaren.drop.core.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BundleParseTest {
    private fun error(text: String): BundleError {
        val parsed = parseBundle(text)
        assertTrue(parsed.toString(), parsed is BundleParse.Fail)
        return (parsed as BundleParse.Fail).error
    }

    @Test
    fun malformedBundleIsRefusedWithBundleError() {
        val e = error("{\"format\": 1, \"profile\": ")
        assertTrue(e is BundleError.Json)
        assertTrue(e.message, e.message.startsWith("not a Sub Control profile file ("))
    }

    @Test
    fun shapeErrorsAreJsonErrors() {
        assertEquals("not a Sub Control profile file (expected a JSON object)", error("[1, 2]").message)
        assertEquals("not a Sub Control profile file (missing field `profile`)", error("{\"format\": 1}").message)
        assertEquals("not a Sub Control profile file (`format` is not a number)", error("{\"format\": 2.5, \"profile\": {}}").message)
        assertEquals("not a Sub Control profile file (meta is not an object)", error("{\"meta\": 3, \"profile\": {}}").message)
        assertEquals("not a Sub Control profile file (meta.title is not a string)", error("{\"meta\": {\"title\": 7}, \"profile\": {}}").message)
        assertEquals("not a Sub Control profile file (assets.a is not a string)", error("{\"assets\": {\"a\": null}, \"profile\": {}}").message)
    }

    @Test
    fun newerFormatIsReportedBeforeShapeAndProfile() {
        val e = error("{\"format\": 6, \"meta\": 3, \"profile\": {\"levels\": 1}}")
        assertTrue(e is BundleError.NewerFormat)
        assertTrue(e.message, e.message.contains("format 6, this build reads 5"))
    }

    @Test
    fun unknownStepOrMissingFieldIsBadProfile() {
        val unknown = "{\"profile\": {\"levels\": [{\"id\": \"l\", \"name\": \"L\", \"rules\": [" +
            "{\"id\": \"r\", \"when\": {\"kind\": \"manual\"}, \"do\": [{\"do\": \"teleport\"}]}]}]}}"
        val e = error(unknown)
        assertTrue(e is BundleError.BadProfile)
        assertTrue(e.message, e.message.startsWith("this profile uses something this version of Sub Control doesn't know: "))
        assertTrue(error("{\"profile\": {\"levels\": [{\"name\": \"no id\"}]}}") is BundleError.BadProfile)
    }

    @Test
    fun leadingBomAndMissingSectionsStillParse() {
        val parsed = parseBundle("\uFEFF{\"profile\": {}}")
        assertTrue(parsed.toString(), parsed is BundleParse.Ok)
        val bundle = (parsed as BundleParse.Ok).bundle
        assertEquals(Profile(), bundle.profile)
        assertEquals(1, bundle.format)
        assertEquals("1.0.0", bundle.meta.version)
    }
}
