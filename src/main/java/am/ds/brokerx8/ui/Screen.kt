/*
 * Declares five fixed enum constants whose ordinals follow declaration order, with Loading first.
 */
package am.ds.brokerx8.ui

enum class Screen { Loading, Setup, Registration, Login, Home }
