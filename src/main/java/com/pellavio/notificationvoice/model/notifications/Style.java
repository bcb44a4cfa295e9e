package com.pellavio.notificationvoice.model.notifications;

public interface Style {

    /**
     * DEFAULT (-1) has no case in Noty.getNewAlert, so it yields empty head and body.
     */
    int DEFAULT = -1;
    int STYLE_1 = 0;    // Заголовок. Текст
    int STYLE_2 = 1;    // Название приложения. Заголовок. Текст
    int STYLE_3 = 2;    // Название приложения: Текст
    int STYLE_4 = 3;    // Название приложения: <Заголовок>
    int STYLE_5 = 4;    // Заголовок
    int STYLE_6 = 5;    // Текст
}
