package dastest.form;

public class Widget extends Item {
}
