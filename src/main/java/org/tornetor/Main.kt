package org.tornetor

/**
 * JVM entry class is org.tornetor.MainKt; renaming this file changes it.
 */
fun main() {
    MyApp().start()
}
