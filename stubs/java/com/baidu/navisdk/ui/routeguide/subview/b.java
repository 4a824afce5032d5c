// Stands in for the navigation SDK's route-guide sub-view listener type.
package com.baidu.navisdk.ui.routeguide.subview;

public interface b {
}
