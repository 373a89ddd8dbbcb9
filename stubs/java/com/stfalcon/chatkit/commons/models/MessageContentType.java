// Stand-in for ChatKit (com.stfalcon.chatkit, which no registry serves): not its code.
// A message that is an Image shows its picture instead of its text when its url is not null.
package com.stfalcon.chatkit.commons.models;

public interface MessageContentType extends IMessage {
    interface Image extends IMessage {
        String getImageUrl();
    }
}
