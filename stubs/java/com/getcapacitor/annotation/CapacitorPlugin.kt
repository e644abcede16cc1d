// Stand-in for Capacitor's @CapacitorPlugin (Capacitor is the web app's host program, not served for Maven).
package com.getcapacitor.annotation

/** The name the web app's JavaScript calls the plugin by. */
@Target(AnnotationTarget.CLASS)
annotation class CapacitorPlugin(val name: String)
