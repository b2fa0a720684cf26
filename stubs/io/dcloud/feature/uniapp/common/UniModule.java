// Stand-in for DCloud's uni-app runtime (not served by any registry): the base class of native
// modules. The module calls none of its members.
package io.dcloud.feature.uniapp.common;

public class UniModule {
}
