/*
 * String constants naming the two device kinds, desktop and phone.
 */
package com.velnerio.core.server.model

object DeviceKinds {
    const val DESKTOP = "desktop"
    const val PHONE = "phone"
}
