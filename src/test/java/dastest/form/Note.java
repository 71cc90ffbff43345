package dastest.form;

public class Note extends Item {
}
