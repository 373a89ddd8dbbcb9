// Stand-in for ChatKit (com.stfalcon.chatkit, which no registry serves): not its code.
package com.stfalcon.chatkit.commons.models;

public interface IUser {
    String getId();

    String getName();

    String getAvatar();
}
