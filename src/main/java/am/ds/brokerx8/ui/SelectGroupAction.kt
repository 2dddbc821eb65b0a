/*
 * Wraps selectGroup as a function value that takes the group name.
 */
package am.ds.brokerx8.ui

internal class SelectGroupAction(private val receiver: HomeViewModel): (String) -> Unit {
  override fun invoke(group: String) {
    receiver.selectGroup(group)
  }
}
