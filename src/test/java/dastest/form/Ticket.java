package dastest.form;

public class Ticket extends Item {
}
