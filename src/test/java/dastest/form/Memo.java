package dastest.form;

public class Memo extends Item {
}
