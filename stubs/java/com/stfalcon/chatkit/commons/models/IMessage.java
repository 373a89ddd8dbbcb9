// Stand-in for ChatKit (com.stfalcon.chatkit, which no registry serves): not its code.
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

public interface IMessage {
    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}
