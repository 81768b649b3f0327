package org.acra.config

import kotlin.jvm.internal.DefaultConstructorMarker
import kotlin.properties.Delegates

class ToastConfigurationBuilder {

    /**
     * Each set bit makes the default-arguments constructor use that parameter's default; starting
     * at all ones leaves every property on its default until assigned.
     */
    internal var _defaultsBitField0 = 0.inv()
        private set

    /**
     * Any assignment, even null, clears bit 0x01, so build() then passes the value instead of the
     * default.
     */
    var enabled: Boolean? by Delegates.observable(null) { _, _, _ ->
        _defaultsBitField0 = _defaultsBitField0 and 0x01.inv()
    }

    var text: String? = null

    var length: Int? by Delegates.observable(null) { _, _, _ ->
        _defaultsBitField0 = _defaultsBitField0 and 0x04.inv()
    }

    /**
     * Creates a [ToastConfiguration] instance with the configured settings.
     *
     * @throws IllegalStateException if required settings have not been given values.
     */
    fun build(): ToastConfiguration {
        // Unlike the other settings, text has no fallback.
        val text = this.text ?: throw IllegalStateException("text must be assigned.")
        // The synthetic default-arguments constructor lets properties that were never set keep ToastConfiguration's defaults.
        return ToastConfiguration::class.java
            .getConstructor(Boolean::class.java, String::class.java, Int::class.java, Int::class.java, DefaultConstructorMarker::class.java)
            .newInstance(enabled ?: false, text, length ?: 0, _defaultsBitField0, null)
    }

    fun withEnabled(enabled: Boolean): ToastConfigurationBuilder {
        this.enabled = enabled
        return this
    }

    fun withText(text: String): ToastConfigurationBuilder {
        this.text = text
        return this
    }

    fun withLength(length: Int): ToastConfigurationBuilder {
        this.length = length
        return this
    }
}
