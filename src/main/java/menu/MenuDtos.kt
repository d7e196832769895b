package menu

class BurgerMenuItem
