// Stand-in for the host's broker group parse plug-in (not served by any registry here): only the
// spec it declares, which the project's plug-in shares.
package amf.brokergroup.internal.plugins.parse

import amf.core.internal.remote.Spec

object BrokerGroupParsePlugin {
  val spec: Spec = Spec("BrokerGroup")
}
