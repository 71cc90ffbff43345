package dastest.form;

public class Badge extends Item {
}
