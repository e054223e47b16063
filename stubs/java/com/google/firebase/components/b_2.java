// Stand-in for Firebase's ComponentContainer, under the decompiled name the components code uses
// (b_2 = ComponentContainer). The components code only passes it along, so it has no members.
package com.google.firebase.components;

public interface b_2 {
}
